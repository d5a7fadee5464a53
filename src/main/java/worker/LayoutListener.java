package worker;

/**
 * A job that QueueWorker runs on its own thread.
 */
public interface LayoutListener {
    void execute();
}
