/*
 * Performs one HTTP request on a thread started by the constructor. Without a body it sends a GET;
 * with one it sends a form-encoded POST. When RequestQueue.gatewayIndex is 1 or 2, the request
 * goes to a gateway address and the real host travels in X-Online-Host. A 3xx with a Location, or
 * a WML page while retries allow, closes the connection and reruns the request on the same thread.
 * A 200 or 206 passes this Fetcher to the handler, which reads inStream; other outcomes reach
 * requestFailed with a code. Whichever run ends the request releases its RequestQueue slot and
 * dispatches the next one.
 */
package net.rentarex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.core.AppConfig;
import midlet.MkBookApp;

public final class Fetcher
   implements Runnable
{
   /**
    * Shared with the handler through handleResponse(this). A redirect overwrites its url and a WML
    * retry raises its retries, and the rerun reads both.
    */
   public RequestInfo request = null;
   public HttpConnection connection;
   private DataOutputStream outStream = null;
   /**
    * Opened only for a 200 or 206 response, just before handleResponse. The finally closes the
    * connection only after the handler returns.
    */
   public DataInputStream inStream = null;

   public Fetcher(RequestInfo request) {
      this.request = request;
      (new Thread(this)).start();
   }

   public final void run() {
      try {
         byte[] body = this.request.body;
         String host = null;
         String contentLength = null;
         // A request with no body is a read-only GET. One with a body opens read-write for a POST
         // whose Content-Length is the body's byte count.
         int mode = Connector.READ;

         String method;
         if (body == null) {
            mode = Connector.READ;
            method = "GET";
         } else {
            mode = Connector.READ_WRITE;
            method = "POST";
            contentLength = String.valueOf(body.length);
         }

         String requestUrl = this.request.url;

         // 经网关代理（gatewayIndex为1或2）时改写URL，原始主机通过X-Online-Host传递
         if (1 == RequestQueue.gatewayIndex || 2 == RequestQueue.gatewayIndex) {
            // 1. 提取原始URL的Host
            int schemeIndex = requestUrl.indexOf("http://");
            if (schemeIndex == -1) {
               host = "";
            } else {
               int hostStart = schemeIndex + "http://".length();
               int hostEnd = requestUrl.indexOf("/", hostStart + 1);
               if (hostEnd == -1) {
                  hostEnd = requestUrl.length();
               }
               host = requestUrl.substring(hostStart, hostEnd);
            }

            // 2. 重新构造URL：网关地址 + 原始路径
            StringBuffer sb = new StringBuffer();
            switch (RequestQueue.gatewayIndex) {
               case 1: sb.append("http://10.0.0.172:80/"); break;
               case 2: sb.append("http://10.0.0.200:80/"); break;
            }
            // 提取原始路径（跳过原始Host部分）
            int hostNameEnd;
            sb.append((hostNameEnd = requestUrl.indexOf("/", 10)) != -1 
                ? requestUrl.substring(hostNameEnd + 1) 
                : "");
            requestUrl = sb.toString(); // 最终的真实请求URL
         }

         // Counted before the open, so failed attempts count too. Scheduler keeps retrying
         // requests made before login while this is below 6.
         ++AppConfig.requestCount;
         this.connection = (HttpConnection)Connector.open(requestUrl, mode, true);

         MkBookApp.controller.restoreDisplay();

         this.connection.setRequestMethod(method);
         if (null != host) {
            this.connection.setRequestProperty("X-Online-Host", host);
         }

         this.connection.setRequestProperty(
            "Accept", 
            "application/octet-stream, application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6"
         );
         if (body != null) {
            this.connection.setRequestProperty(
               "Content-Type", 
               "application/x-www-form-urlencoded"
            );
         }

         // The body is written and its stream closed before getResponseCode, which is where the
         // response is awaited.
         if (mode == Connector.READ_WRITE) {
            this.connection.setRequestProperty("Content-Length", contentLength);
            this.outStream = this.connection.openDataOutputStream();
            this.outStream.write(body);
            this.outStream.close();
         }

      } catch (SecurityException e) {
         // A SecurityException fails with code 3 and any other setup error with code 2. Either way
         // the slot is released here, because the response block never runs.
         MkBookApp.controller.restoreDisplay();
         this.request.handler.requestFailed(this.request, 3);
         this.closeOpened();
         RequestQueue.release();
         RequestQueue.dispatchNext();
         return;
      } catch (Exception e) {
         this.request.handler.requestFailed(this.request, 2);
         this.closeOpened();
         RequestQueue.release();
         RequestQueue.dispatchNext();
         return;
      }

      int responseCode = 0;
      // Set once a nested run has taken the request over: it releases the queue slot itself.
      boolean nested = false;

      try {
         try {
            responseCode = this.connection.getResponseCode();
            String mnHeader;
            
            // A numeric "mn" header sets lastIndex and marks the session logged out. A missing
            // or unparsable header gives -1.
            if ((mnHeader = this.connection.getHeaderField("mn")) != null && !mnHeader.equals("")) {
               try {
                  AppConfig.lastIndex = Integer.parseInt(mnHeader);
                  AppConfig.isLoggedOut = true;
               } catch (Exception e) {
                  AppConfig.lastIndex = -1;
               }
            } else {
               AppConfig.lastIndex = -1;
            }
         } catch (Exception e1) {
            // A message containing "out of response" fails with code 7, anything else with 2. The
            // return still passes through the finally, which closes the connection and releases
            // the slot.
            if (e1.getMessage().indexOf("out of response") != -1) {
               this.request.handler.requestFailed(this.request, 7);
            } else {
               this.request.handler.requestFailed(this.request, 2);
            }

            return;
         }

         String url = null;
         // Codes 300 through 307 count as redirects: the Location URL replaces request.url and the
         // request is rerun.
         if (responseCode >= HttpConnection.HTTP_MULT_CHOICE && responseCode <= HttpConnection.HTTP_TEMP_REDIRECT) {
            // 重定向
            try {
               url = this.connection.getHeaderField("Location").trim();
            } catch (IOException e2) {
               url = null;
            }

            if (url != null) {
               this.request.url = url;
               // This connection is closed before the nested run opens a new one on the same
               // thread. Its finally closes that connection, clears the field and releases the
               // queue slot, so the outer finally skips the close and the release.
               this.connection.close();
               nested = true;
               this.run();
            } else {
               this.request.handler.requestFailed(this.request, 2);
            }
         } else if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL) {
            // Any code other than 200 or 206 outside the redirect range fails with code 2.
            this.request.handler.requestFailed(this.request, 2);
         } else {
            String contentType = this.connection.getHeaderField("Content-Type");
            this.inStream = this.connection.openDataInputStream();
            // Any Content-Type other than WML also reaches the handler, including a missing one.
            if (null != contentType && contentType.indexOf("application/octet-stream") != -1) {
               this.request.handler.handleResponse(this);
            } else if (null != contentType && -1 != contentType.indexOf("text/vnd.wap.wml")) {
               // 网关插入的WML页：读掉后重试
               if (this.request.retries < 2) {
                  // retries starts at 1, so one WML page is skipped and retried, and a second one
                  // fails with code 2.
                  ++this.request.retries;
                  // The page is drained before closing. With an unknown length (-1) it reads to
                  // end of stream; otherwise it reads chunks of up to 1024, so 2500 bytes take
                  // 1024, 1024 and 452.
                  long remaining = this.connection.getLength();
                  byte[] wmlPage = new byte[1024];
                  if (remaining < 0) {
                     while (this.inStream.read(wmlPage) != -1) {
                     }
                  } else {
                     while (remaining > 0) {
                        int chunk = (int)Math.min(remaining, wmlPage.length);
                        this.inStream.readFully(wmlPage, 0, chunk);
                        remaining -= chunk;
                     }
                  }
                  this.inStream.close();
                  this.connection.close();
                  nested = true;
                  this.run();
               } else {
                  this.request.handler.requestFailed(this.request, 2);
               }
            } else {
               this.request.handler.handleResponse(this);
            }
         }
      } catch (Exception e3) {
         // Errors after the response code, including ones from the handler, fail with code 2, and
         // the finally still runs.
         this.request.handler.requestFailed(this.request, 2);
         return;
      } finally {
         // On every path out of this block the connection is closed and the queue slot released
         // (by the nested run where one took the request over).
         try {
            if (this.connection != null) {
               this.connection.close();
               this.connection = null;
            }
         } catch (Exception e) {
         }

         if (!nested) {
            RequestQueue.release();
            RequestQueue.dispatchNext();
         }
      }
   }

   /** Closes what an early exit leaves open: the request body's stream and the connection. */
   private void closeOpened() {
      try {
         if (this.outStream != null) {
            this.outStream.close();
         }
      } catch (Exception e) {
      }
      try {
         if (this.connection != null) {
            this.connection.close();
            this.connection = null;
         }
      } catch (Exception e) {
      }
   }
}
