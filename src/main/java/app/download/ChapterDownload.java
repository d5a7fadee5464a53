/*
 * Holds the state of one book's chapter download and turns it into display text: a status word, a
 * percentage and a chapter-count summary that fits a given width. The constructor copies its
 * arguments and picks the first status. When both fileUrl and catalogUrl are non-empty, it also
 * rewrites fileUrl to a zero-padded name for the next chapter in the same folder. getPercent,
 * getSummary and isComplete recompute from the public counters totalChapters and
 * downloadedChapters on each call, and getStatus switches to the completed text once they show
 * completion, so callers can change the counters directly and then read fresh text.
 */
package app.download;

import javax.microedition.lcdui.Font;

public final class ChapterDownload {
   public String fileUrl;
   public String bookUrl;
   public String title;
   public String catalogUrl;
   public String saveFolder;
   public int totalChapters;
   public int downloadedChapters;
   public int unitCount;
   public int recordId;
   public long downloadedBytes;
   /**
    * Last text chosen by the constructor, setStatus or getStatus; percentText and infoText
    * likewise keep the last strings built.
    */
   private String statusText;
   private String percentText;
   private String infoText;
   private boolean completeFlag;
   private boolean downloading;
   public int chapterIndex;
   public boolean hasFile;
   public boolean autoDownload;
   /**
    * The pending, downloading and completed texts; setStatus maps 2, 1 and 0 to them.
    */
   private String pendingStatus = "未完成";
   private String downloadingStatus = "下载中";
   private String completedStatus = "已完成";

   public ChapterDownload(String fileUrl, String title, String saveFolder, int totalChapters, int downloadedChapters, int unitCount, int recordId, long downloadedBytes, String bookUrl, int chapterIndex, boolean hasFile, String catalogUrl, boolean autoDownload) {
      this.downloading = false;
      this.fileUrl = fileUrl;
      this.title = title;
      this.totalChapters = totalChapters;
      this.downloadedChapters = downloadedChapters;
      this.unitCount = unitCount;
      this.recordId = recordId;
      this.downloadedBytes = downloadedBytes;
      this.bookUrl = bookUrl;
      this.saveFolder = saveFolder;
      this.chapterIndex = chapterIndex;
      this.hasFile = hasFile;
      this.catalogUrl = catalogUrl;
      this.autoDownload = autoDownload;
      // Complete only when some chapters are expected and all have been fetched; a total of 0
      // never counts as complete.
      if(this.downloadedChapters >= this.totalChapters && this.totalChapters != 0) {
         this.statusText = this.completedStatus;
      } else if(this.downloading) {
         this.statusText = this.downloadingStatus;
      } else {
         this.statusText = this.pendingStatus;
      }

      // Point the path at the file of the next chapter to download, in the same folder
      if(this.fileUrl != null && !this.fileUrl.equals("") && this.catalogUrl != null && !this.catalogUrl.equals("")) {
         StringBuffer buffer = new StringBuffer();
         // Code 47 is '/'. With no slash, lastIndexOf gives -1, the prefix is empty and fileUrl
         // becomes just the new name.
         int slashIndex = this.fileUrl.lastIndexOf(47);
         buffer.append(this.fileUrl.substring(0, slashIndex + 1));
         if(this.autoDownload) {
            // The name is built from the next chapter number, e.g. 3 downloaded gives 00004.txt,
            // before it goes through truncate and encode.
            buffer.append(app.core.FileNameUtil.encode(app.core.FileNameUtil.truncate(formatIndex(this.downloadedChapters + 1) + ".txt", 12)));
         } else if(this.downloadedChapters == 0) {
            buffer.append(app.core.FileNameUtil.encode(app.core.FileNameUtil.truncate(formatIndex(this.downloadedChapters + 1) + ".txt", 12)));
         } else {
            buffer.append(app.core.FileNameUtil.encode(app.core.FileNameUtil.truncate(formatIndex(this.downloadedChapters + 1) + ".txt", 12)));
         }

         this.fileUrl = buffer.toString();
         buffer.delete(0, buffer.length());
      }

      // Integer percentage, e.g. 3 of 8 gives 37%. With no total, percentText stays null until
      // getPercent sets it.
      if(this.totalChapters > 0) {
         this.percentText = new StringBuffer().append(this.downloadedChapters * 100 / this.totalChapters).append("%").toString();
      }

   }

   /**
    * Only ever promotes to the completed text; it never moves back to pending by itself.
    */
   public final String getStatus() {
      if(this.downloadedChapters >= this.totalChapters && this.totalChapters > 0) {
         this.statusText = this.completedStatus;
      }

      return this.statusText;
   }

   /**
    * Codes other than 0, 1 and 2 leave the current text unchanged.
    */
   public final void setStatus(int status) {
      switch(status) {
      case 0:
         this.statusText = this.completedStatus;
         break;
      case 1:
         this.statusText = this.downloadingStatus;
         break;
      case 2:
         this.statusText = this.pendingStatus;
      }

   }

   /**
    * Capped at 100 when downloadedChapters exceeds the total, and 0% when the total is not
    * positive.
    */
   public final String getPercent() {
      int percent;
      if(this.totalChapters > 0) {
         if((percent = this.downloadedChapters * 100 / this.totalChapters) > 100) {
            percent = 100;
         }

         this.percentText = new StringBuffer().append(percent).append("%").toString();
      } else {
         this.percentText = "0%";
      }

      return this.percentText;
   }

   // Builds the progress line, using shorter forms when it does not fit in maxWidth
   public final String getSummary(int maxWidth, Font font) {
      // A total of zero or less returns a fixed waiting message without using font.
      if(this.totalChapters <= 0) {
         return "正在获取下载信息...";
      }

      StringBuffer buffer;
      (buffer = new StringBuffer()).append("共");
      buffer.append(this.totalChapters);
      buffer.append("章，已下载");
      buffer.append(this.downloadedChapters);
      buffer.append("章，剩");
      buffer.append(this.totalChapters - this.downloadedChapters);
      buffer.append("章");
      this.infoText = buffer.toString();
      // Example: 120 chapters with 45 done first tries 共120章，已下载45章，剩75章. The third and shortest
      // form is returned even if it still overflows.
      if(font.stringWidth(this.infoText) > maxWidth) {
         buffer.delete(0, buffer.length());
         buffer.append("共");
         buffer.append(this.totalChapters);
         buffer.append("章，已下载");
         buffer.append(this.downloadedChapters);
         buffer.append("章");
         this.infoText = buffer.toString();
         if(font.stringWidth(this.infoText) > maxWidth) {
            buffer.delete(0, buffer.length());
            buffer.append("共");
            buffer.append(this.totalChapters);
            buffer.append("章，下");
            buffer.append(this.downloadedChapters);
            buffer.append("章");
            this.infoText = buffer.toString();
         }
      }

      buffer.delete(0, buffer.length());
      return this.infoText;
   }

   /**
    * Same test as getStatus; the result is also kept in completeFlag.
    */
   public final boolean isComplete() {
      boolean complete = false;
      if(this.downloadedChapters >= this.totalChapters && this.totalChapters > 0) {
         complete = true;
      }

      this.completeFlag = complete;
      return this.completeFlag;
   }

   // Zero-pads the index to five digits
   private static String formatIndex(int index) {
      StringBuffer buffer = new StringBuffer();
      String result = null;
      if(index / 10 == 0) {
         buffer.append("0000");
         buffer.append(index);
      } else if(index / 100 == 0) {
         buffer.append("000");
         buffer.append(index);
      } else if(index / 1000 == 0) {
         buffer.append("00");
         buffer.append(index);
      } else if(index / 10000 == 0) {
         buffer.append("0");
         buffer.append(index);
      }

      result = buffer.toString();
      buffer.delete(0, buffer.length());
      return result;
   }

   /**
    * Stores the flag only; the status text is changed through setStatus.
    */
   public final void setDownloading(boolean downloading) {
      this.downloading = downloading;
   }
}
