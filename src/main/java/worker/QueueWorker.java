package worker;

import app.core.ItemList;

/**
 * Queue worker: runs queued jobs one at a time on its own thread and
 * waits while the queue is empty.
 */
public final class QueueWorker implements Runnable {

    private ItemList queue = new ItemList(3);

    private boolean idle = false;

    public QueueWorker() {
        // kick off running thread
        new Thread(this).start();
    }

    public final void enqueue(BackgroundJob job) {
        // A job still waiting runs once, on the settings its last configure left (run again, a
        // layout would start from where its first run ended).
        if (this.queue.contains(job)) return;

        this.queue.add(job);
		// Only a worker that is waiting needs a notify.
		if (idle) {
			wake();
		}
    }

    private synchronized void wake() {
        this.notify();
    }

    public final void run() {
        while (true) {
            // possibly more queued
            this.idle = false;

            BackgroundJob job = null;

            if (this.queue.size() > 0) {
                job = (BackgroundJob) this.queue.get(0);
            }

            if (null != job) {
                // do some work
				// The job leaves the queue only under its own lock, which its run takes too: one
				// taken but not begun would be queued again by a configure made under that lock
				// (BookPageView.scrollPage), and run twice. That lock is taken first, as there:
				// a configure under it may wake this worker.
				synchronized (job) {
					synchronized (this) {
						this.queue.remove(0);
						job.execute();
					}
				}
            } else {
                // otherwise release control
                this.idle = true;

                try {
                    synchronized (this) {
                        // After waking or being interrupted, the loop checks the queue again. A job
                        // queued since the check above, before idle was set, is run without waiting.
                        if (this.queue.size() == 0) this.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
