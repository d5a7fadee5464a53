package app.download;

/**
 * While the screen is busy it polls every 100 ms, holding its own lock. Otherwise it blocks until
 * something notifies this worker.
 */
final class DownloadWorker extends Thread {
   private long sleepMillis;
   private boolean running;
   private final DownloadScreen downloader;

   public DownloadWorker(DownloadScreen downloader) {
      this.downloader = downloader;
      this.running = true;
      this.sleepMillis = 100L;
      // Started last so that run sees the fields already assigned.
      this.start();
   }

   public final void run() {
      while(this.running) {
         synchronized(this) {
            if(DownloadScreen.isBusy(this.downloader)) {
               DownloadScreen.nextWaitCount(this.downloader);
               if(DownloadScreen.getWaitCount(this.downloader) > 2) {
                  DownloadScreen.resetWaitCount(this.downloader, 2);
               }

               try {
                  Thread.sleep(this.sleepMillis);
               } catch (Exception sleepError) {
               }
            } else {
               try {
                  this.wait();
               } catch (Exception waitError) {
               }
            }
         }
      }

   }
}
