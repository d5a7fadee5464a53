package net.rentarex;

import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;

import midlet.MkBookApp;

public final class Scheduler {
  private ItemList queue = new ItemList(5, 1);
  
  private int cursor;
  
  private int failCount;
  
  private int errorCount;
  
  /**
   * hosts and weights must have the same length. Each weights row is {latency, credit}. The whole
   * list is replaced.
   */
  public final void setServers(String[] hosts, int[][] weights) {
    if (hosts == null || weights == null)
      return; 
    this.queue.clear();
    this.cursor = 0;
    for (int i = 0; i < hosts.length; i++) {
      ServerEntry entry = new ServerEntry(this);
      entry.host = hosts[i];
      entry.latency = weights[i][0];
      entry.credit = weights[i][1];
      this.queue.add(entry);
    }
    sortServers();
  }
  
  public final String[] getServers() {
    String[] hosts = new String[this.queue.size()];
    for (int i = 0; i < hosts.length; i++)
      hosts[i] = ((ServerEntry)this
        .queue.elementAt(i)).host; 
    return hosts;
  }
  
  public final int[][] getServerWeights() {
    int[][] weights = new int[this.queue.size()][2];
    for (int i = 0; i < weights.length; i++) {
      ServerEntry entry = (ServerEntry)this.queue.elementAt(i);
      weights[i][0] = entry.latency;
      weights[i][1] = entry.credit;
    } 
    return weights;
  }
  
  // 按剩余信用降序排列；信用全部相同时按延迟升序排列
  private void sortServers() {
    if (this.queue == null)
      return;
    int i = 0;
    ServerEntry entry2 = null;
    // Entries from ranked on are the ones moved to the end; the entry that moves up into a moved
    // entry's place is looked at next.
    int ranked = this.queue.size();
    for (i = 0; i < ranked; i++) {
      ServerEntry serverEntry = (ServerEntry)this.queue.elementAt(i);
      // An entry with latency above 70 or no credit left is moved toward the end instead of being
      // ranked.
      if (serverEntry.latency > 70 || serverEntry.credit <= 0) {
        this.queue.append(serverEntry);
        this.queue.removeAt(i);
        i--;
        ranked--;
        continue;
      } 
      ServerEntry serverEntry2 = null;
      ServerEntry bestServer = serverEntry;
      int idx = i;
      for (int j = i + 1; j < ranked; j++) {
        serverEntry2 = (ServerEntry)this.queue.elementAt(j);
        if (serverEntry2.credit > bestServer.credit) {
          bestServer = serverEntry2;
          idx = j;
        } 
      } 
      new ServerEntry(this);
      this.queue.set(idx, serverEntry);
      this.queue.set(i, bestServer);
    } 
    ServerEntry entry3 = null;
    ServerEntry entry4 = null;
    int firstCredit = 0;
    if (this.queue.size() > 0) {
      boolean isAllCreditEqual = true;
      ServerEntry entry = (ServerEntry)this.queue.elementAt(0);
      firstCredit = entry.credit;
      for (i = 0; i < this.queue.size(); i++) {
        entry2 = (ServerEntry)this.queue.elementAt(i);
        if (entry2.credit != firstCredit) {
          isAllCreditEqual = false;
          break;
        } 
      } 
      // With all credits equal, reorder by latency ascending, e.g. 40, 20, 60 becomes 20, 40, 60.
      if (isAllCreditEqual)
        for (i = 0; i < this.queue.size(); i++) {
          entry3 = (ServerEntry)this.queue.elementAt(i);
          entry4 = entry3;
          int k = i;
          for (int m = i + 1; m < this.queue.size(); m++) {
            ServerEntry serverEntry2 = (ServerEntry)this.queue.elementAt(m);
            if (serverEntry2.latency < entry4.latency) {
              entry4 = serverEntry2;
              k = m;
            } 
          } 
          new ServerEntry(this);
          ServerEntry tmp = entry4;
          this.queue.set(k, entry3);
          this.queue.set(i, tmp);
        }  
    } 
  }
  
  public final void onRequestFailed(RequestInfo requestInfo, int errCode) {
    // Kinds 2, 3 and 5 and aborted requests are never retried.
    if (requestInfo.kind == 2 || requestInfo.kind == 3 || requestInfo.kind == 5 || requestInfo.aborted)
      return; 
    // errorCount is never reset here. The first two code-8 errors cycle netType 0→1→2→0 and
    // request again; the third shows the dialog.
    if (errCode == 8) {
      this.errorCount++;
      if (this.errorCount >= 3) {
        MkBookApp.controller.showDialog("抱歉，该版本不符合你的地区网关标准！投诉电话：000-00000000", "重联", "返回", (byte)17, (byte)10, requestInfo.url);
      } else {
        if (++AppConfig.netType >= 3)
          AppConfig.netType = 0; 
        AppConfig.isConnected = true;
        MkBookApp.controller.requestPage(FileNameUtil.normalizePath(requestInfo.url), (String)null, 3, (byte)1);
      } 
      return;
    } 
    // Before login, serverIndex cycles 0→1→2→0 and becomes the gateway index used by Fetcher. The
    // same request is retried while failCount is below 2 or fewer than 6 requests were sent.
    if (!AppConfig.hasLogin) {
      if (this.failCount < 2 || AppConfig.requestCount < 6) {
        if (AppConfig.serverIndex == 0) {
          AppConfig.serverIndex = 1;
        } else if (AppConfig.serverIndex == 1) {
          AppConfig.serverIndex = 2;
        } else {
          AppConfig.serverIndex = 0;
        } 
        RequestQueue.serverIndex = AppConfig.serverIndex;
        RequestQueue.enqueue(requestInfo);
        AppConfig.isConnecting = true;
        this.failCount++;
        return;
      } 
      if (AppConfig.serverIndex == 0) {
        AppConfig.serverIndex = 1;
      } else if (AppConfig.serverIndex == 1) {
        AppConfig.serverIndex = 2;
      } else {
        AppConfig.serverIndex = 0;
      } 
      RequestQueue.serverIndex = AppConfig.serverIndex;
      this.failCount = 0;
    }
    retryOrFail(requestInfo);
  }
  
  private void retryOrFail(RequestInfo cause) {
    // With no servers configured the request is dropped; kind 4 fails without a dialog.
    if (this.queue == null || this.queue.size() == 0) {
      if (!AppConfig.hasLogin)
        AppConfig.requestCount = 0; 
      if (cause.kind != 4) {
        if (MkBookApp.controller.menuScreen.footer != null && MkBookApp.controller.menuScreen.footer.isVisible())
          MkBookApp.controller.menuScreen.footer.setVisible(false); 
        MkBookApp.controller.showDialog("网络信号弱，无法连接服务器，请稍候再试！客服电话：000-00000000", "重联", "返回", (byte)17, (byte)10, cause.url);
      } 
      AppConfig.isConnecting = false;
      MkBookApp.controller.resetLoad();
      MkBookApp.controller.updateControlState();
      return;
    } 
    // Each failure costs the current server one credit before moving to the next.
    ServerEntry sv = (ServerEntry)this.queue.elementAt(this.cursor);
    sv.credit--;
    this.cursor++;
    if (this.cursor >= this.queue.size()) {
      if (MkBookApp.controller.isWaitViewOpen()) {
        MkBookApp.controller.loadHomeList();
        AppConfig.isConnecting = false;
        MkBookApp.controller.resetLoad();
        MkBookApp.controller.updateControlState();
        return;
      } 
      if (cause.kind != 4)
        MkBookApp.controller.showDialog("网络信号弱，无法连接服务器，请稍候再试！客服电话：000-00000000", "重联", "返回", (byte)17, (byte)10, cause.url); 
      boolean expiredAll = true;
      int i = 0;
      while (i < this.queue.size()) {
        sv = (ServerEntry)this.queue.elementAt(i);
        if (sv.credit > 0) {
          expiredAll = false;
          break;
        } 
        i++;
      } 
      // Once every server is out of credit, all are refilled to 5.
      if (expiredAll)
        for (i = 0; i < this.queue.size(); i++) {
          sv = (ServerEntry)this.queue.elementAt(i);
          sv.credit = 5;
        }                    
      this.cursor = 0;
      sortServers();
      return;
    } 
    // The second failover stops kind 6 requests and shows a waiting notice for other kinds except
    // 4.
    if (this.cursor == 2) {
      if (cause.kind == 6) {
        MkBookApp.controller.resetLoad();
        return;
      } 
      if (cause.kind != 4)
        MkBookApp.controller.showDialog("程序正在适配最优服务器，请耐心等待！", "", "返回", (byte)9, (byte)10, null); 
    } 
    if (this.queue == null) {
      if (cause.kind != 4)
        MkBookApp.controller.showDialog("网络连接失败！请稍候重试！投诉电话：000-00000000", "重联", "返回", (byte)17, (byte)10, cause.url); 
      return;
    } 
    String targetHost = ((ServerEntry)this.queue.elementAt(this.cursor)).host;
    AppConfig.baseUrl = (new StringBuffer()).append("http://").append(targetHost).append("/").toString();
    AppConfig.searchUrl = (new StringBuffer()).append("http://").append(targetHost).append("/book30/Auto?na=search").toString();
    AppConfig.bookBagUrl = (new StringBuffer()).append("http://").append(targetHost).append("/book30/Auto?funid=5&na=Bag_Page&ac=1&pn=1&bookid=").toString();
    AppConfig.wPageUrl = (new StringBuffer()).append("http://").append(targetHost).append("/book30/Auto?na=W_Page").toString();
    cause.url = replaceHost(cause.url, targetHost);
    // RequestQueue.current must be non-null here.
    RequestQueue.current.aborted = false;
    RequestQueue.enqueue(cause);
    if (cause.kind != 4)
      AppConfig.isConnecting = true; 
    RequestInfo.totalSent++;
  }
  
  private static String replaceHost(String originalUrl, String newHost) {
    try {
      StringBuffer sb = new StringBuffer();
      int startIndex = originalUrl.indexOf('/', 8);
      sb.append(originalUrl.substring(0, "http://".length()));
      sb.append(newHost);
      sb.append(originalUrl.substring(startIndex));
      return sb.toString();
    } catch (Exception e) {
      return originalUrl;
    } 
  }
  
  public final void reset() {
    // The list is re-sorted only after a failover has moved the cursor.
    if (this.cursor > 0) {
      sortServers();
      this.cursor = 0;
    } 
  }
}
