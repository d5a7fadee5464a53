package app.core;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import midlet.MkBookApp;

/**
 * Sends SMS on one background thread that is created on the first send and reused after that.
 */
public final class SmsSender extends Thread {
   private String address = "";
   private String content = "";
   private static SmsSender instance = null;
   private static boolean isIdle = true;
   // Messages after the first that the thread has not taken yet, oldest first.
   private static final Vector pending = new Vector();

   private SmsSender(String address, String content) {
      this.address = address;
      this.content = content;
   }

   public final void run() {
      while(true) {
         // run holds the lock while sending, and wait releases it, so the notify in send can only
         // run once the thread is waiting.
         // A message queued meanwhile is sent next, without waiting.
         synchronized(instance) {
            isIdle = false;
            sendSms(this.address, this.content);
            isIdle = true;
            MkBookApp.controller.restoreDisplay();
            try {
               while(pending.isEmpty()) {
                  instance.wait();
               }
               String[] next = (String[])pending.elementAt(0);
               pending.removeElementAt(0);
               this.address = next[0];
               this.content = next[1];
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Later calls queue the address and content for the thread, then wake it.
    */
   public static void send(String address, String content) {
      if (instance == null) {
         instance = new SmsSender(address, content);
         instance.start();
      } else {
         pending.addElement(new String[]{address, content});
         // only wake the thread when it is waiting for the next message
         if (isIdle) {
            synchronized(instance) {
               instance.notify();
            }
         }

      }
   }

   private static boolean sendSms(String address, String content) {
      MessageConnection conn = null;
      String connStr = "sms://" + address;
      TextMessage msg = null;
      boolean success = true;

      try {
         conn = (MessageConnection)Connector.open(connStr);
         msg = (TextMessage)conn.newMessage("text");
         msg.setAddress(connStr);
         msg.setPayloadText(content);
         conn.send(msg);

      } catch (Exception e) {
         // Returns false when opening or sending fails.
         MkBookApp.controller.restoreDisplay();
         success = false;
      }

      return success;
   }
}
