/*
 * Runs queued requests one at a time. enqueue adds a request and dispatches, dispatchNext starts a
 * Fetcher only when no slot is taken, and a finished Fetcher calls release then dispatchNext.
 */
package net.rentarex;

import app.core.ItemList;

public final class RequestQueue {
  private static ItemList pending = new ItemList(3);

  private static int activeCount = 0;
  
  public static int gatewayIndex = 0;
  
  public static RequestInfo current = null;
  
  public static void dispatchNext() {
    if (0 < pending.size() && activeCount < 1) {
      RequestInfo request = null;
      // Kinds 1 and 4 become current, and Scheduler clears that request's aborted flag before a
      // retry.
      if ((request = (RequestInfo) pending.removeAt(0)).kind == 1 || request.kind == 4)
        current = request; 
      new Fetcher(request);
      activeCount++;
    } 
  }
  
  public static void clearPending() {
    pending.clear();
  }
  
  public static void release() {
    if (--activeCount < 0)
      activeCount = 0; 
  }
  
  public static void enqueue(RequestInfo requestInfo) {
    pending.add(requestInfo);
    dispatchNext();
  }
}
