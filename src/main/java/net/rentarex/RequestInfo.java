/*
 * Carries one request's URL, optional POST body, result handler, kind and retry state between
 * RequestQueue, Fetcher and Scheduler.
 */
package net.rentarex;

import app.reader.ReaderCanvas;

public final class RequestInfo {
   String url = null;
   byte[] body = null;
   ReaderCanvas handler;
   /**
    * Starts at 1, and Fetcher retries a WML page only while this is below 2.
    */
   int retries = 1;
   public boolean aborted;
   public byte kind;
   public static int totalSent;

   public final void setUrl(String url) {
      this.url = url;
   }

   public final String getUrl() {
      return this.url;
   }

   public RequestInfo(String url, byte[] body, int reserved, ReaderCanvas handler, byte kind) {
      this.url = url;
      this.body = body;
      this.handler = handler;
      this.kind = kind;
   }
}
