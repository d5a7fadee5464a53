package worker;

/**
 * A job that QueueWorker runs on its own thread.
 */
public interface BackgroundJob {
    void execute();
}
