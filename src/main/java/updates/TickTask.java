package updates;

/**
 * Task that runs every {@code interval} ticks.
 */
public abstract class TickTask {

    /**
     * Must be positive, because WorldUpdater divides the tick count by it.
     */
    public int interval;

    protected TickTask(int interval) { 
        this.interval = interval;
    }

    public abstract boolean tick();
}
