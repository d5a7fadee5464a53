/*
 * Background thread that starts itself when constructed and keeps looping while running. Whenever
 * its DownloadScreen reports busy, it advances the screen's wait count, holding it at 2, and
 * sleeps 100 ms. Otherwise it blocks in wait() on itself.
 */
package app.download;

final class DownloadWorker extends Thread {
   private long sleepMillis;
   private boolean running;
   private final DownloadScreen screen;

   public DownloadWorker(DownloadScreen screen) {
      this.screen = screen;
      this.running = true;
      this.sleepMillis = 100L;
      this.start();
   }

   public final void run() {
      while(this.running) {
         synchronized(this) {
            // The sleep happens while this worker's monitor is held, so another thread
            // synchronizing on it waits up to sleepMillis.
            if(DownloadScreen.isBusy(this.screen)) {
               DownloadScreen.nextWaitCount(this.screen);
               if(DownloadScreen.getWaitCount(this.screen) > 2) {
                  DownloadScreen.resetWaitCount(this.screen, 2);
               }

               try {
                  Thread.sleep(this.sleepMillis);
               } catch (Exception sleepError) {
               }
            } else {
               try {
                  // Nothing in this class notifies, so another thread must call notify on this
                  // worker to resume the loop.
                  this.wait();
               } catch (Exception waitError) {
               }
            }
         }
      }

   }
}
