package app.sync;

import app.cache.PageCache;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.reader.ReaderCanvas;
import midlet.MkBookApp;
import store.AppRecordStore;

import java.io.DataInputStream;

/**
 * Singleton queue that requests book pages in throttled batches and keeps fetched data in
 * AppRecordStore under book/page/chunk keys. storedUrls holds those keys, not URLs.
 */
public final class PageSyncQueue {

    private static PageSyncQueue instance;        
    private ReaderCanvas host;
    private byte pendingCount;
    private ItemList pendingUrls;
    private ItemList storedUrls;
    private int bookId;
    private boolean loading;
    private String baseUrl = "";
    private boolean started;

    /**
     * view is used only on the first call. Later calls return the existing queue with its original
     * host.
     */
    public static PageSyncQueue getInstance(ReaderCanvas view) {
        if (instance == null)
            instance = new PageSyncQueue(view);
        return instance;
    }
    private PageSyncQueue(ReaderCanvas view) {
        host = view;
        storedUrls = new ItemList(1, 1);
        pendingUrls = new ItemList(1, 1);
    }

    /**
     * Splits totalCount into requests of at most 10. For example, totalCount 23 with page 5 gives
     * three URLs, all with p=6, using lS 0, 10, 20 and Mn 10, 10, 3. Only the first uses Book_Page
     * and carries pn=(5-1)/10+1=1. Values of -1 and 0 queue nothing.
     */
    public final void queuePageRequests(int totalCount, String template) {
        if (totalCount == -1) return;
        int idx = 0;
        int offset = 0;
        int base = FileNameUtil.getPageNo(template);
        StringBuffer sb = new StringBuffer();
        while (totalCount > 0) {
            int batch = totalCount <= 10 ? totalCount : 10;
            sb.append(baseUrl);
            if (idx == 0)
                sb.append("book30/Auto?na=Book_Page&bookid=");
            else
                sb.append("book30/Auto?funid=4&bookid=");
            sb.append(bookId);
            sb.append("&p=");
            sb.append(base + 1);
            sb.append("&lS=");
            sb.append(idx);
            sb.append("&Mn=");
            sb.append(batch);
            if (idx == 0) {
                sb.append("&pn=");
                sb.append((base - 1) / 10 + 1);
            }
            sb.append("&from=1");
            pendingUrls.add(sb.toString());
            idx += 10;
            totalCount -= 10;
            sb.delete(0, sb.length());
        }

    }
    public final void setBaseUrl(String url) { baseUrl = url; }
    public final void queueUrl(String url) {
        int page = FileNameUtil.getPageNo(url);
        int chunk = FileNameUtil.getChunkNo(url);
        int book = FileNameUtil.getBookId(url);
        String key = FileNameUtil.buildRecordKey(book, page, chunk);
        // A URL whose record key is already stored is not queued again.
        for (int i = 0; i < storedUrls.size(); i++) {
            String entry = (String)(storedUrls.get(i));
            if (key.equals(entry)) return;
        }
        pendingUrls.add(url);
    }
    public final void setBookId(String url) {
        if (url != null) {
            bookId = FileNameUtil.getBookId(url);
        }
        else bookId = 0;
    }
    public final String fetchStored(String url) {
        int page = FileNameUtil.getPageNo(url);
        int chunk = FileNameUtil.getChunkNo(url);
        int book = FileNameUtil.getBookId(url);
        String key = FileNameUtil.buildRecordKey(book, page, chunk);
        AppRecordStore.getInstance();
        String data = AppRecordStore.loadRecord(key);
        // A hit is consumed: the record is deleted, its key dropped and one in-flight slot freed.
        // Returns null if nothing is stored.
        if (data != null) {
            AppRecordStore.getInstance();
            AppRecordStore.deleteRecord(key);
            storedUrls.remove(key);
            pendingCount--;
        }
        return data;
    }

    public final void saveToStore(String url, String data) {
        int page = FileNameUtil.getPageNo(url);
        int chunk = FileNameUtil.getChunkNo(url);
        int book = FileNameUtil.getBookId(url);
        String key = FileNameUtil.buildRecordKey(book, page, chunk);
        AppRecordStore.getInstance();
        AppRecordStore.saveRecord(key, data);
        storedUrls.add(key);
        // pendingCount is raised here only when isCancelled is set.
        if (AppConfig.isCancelled)
            pendingCount++;
    }
    public static void saveLastPage(String url) {
        AppRecordStore.getInstance();
        AppRecordStore.saveRecord("LAST_RMS", url);
    }
    public final void processQueue() {
        // At most prefetchCount requests are in flight at once. Whenever isHttpOk is set after a
        // start, the menu page is requested once and the flag is cleared, unless a queued URL is
        // sent instead.
        if (pendingCount < AppConfig.prefetchCount) {
            if (pendingUrls.size() > 0) {
                String req = (String)(pendingUrls.get(0));
                pendingUrls.removeAt(0);
                loading = true;
                host.requestPage(req, null, 3, (byte)4);
                started = true;
                AppConfig.isConnecting = false;
                pendingCount++;
            }
            else if (AppConfig.isHttpOk && started) {
                AppConfig.isHttpOk = false;
                MkBookApp.controller.requestPage(AppConfig.menuUrl, null, 3, (byte)6);
                AppConfig.isConnecting = false;
                AppConfig.isRegistered = true;
            }
        }
        else {
            if (AppConfig.isHttpOk && started) {
                AppConfig.isHttpOk = false;
                MkBookApp.controller.requestPage(AppConfig.menuUrl, null, 3, (byte)6);
                AppConfig.isConnecting = false;
                AppConfig.isRegistered = true;
            }

        }
    }
    public final void releaseSlot() { pendingCount--; }
    public final boolean isLoading() { return loading; }
    public final void finishLoading(boolean showLoading) {
        loading = false;
    }
    /**
     * Flags cached page nodes for removal, empties the queue, deletes every stored record and
     * zeroes the in-flight count.
     */
    public final void resetCache() {
        PageCache cache = PageCache.getInstance();
        cache.markPinned(cache.getHead());
        pendingUrls.clear();
        pendingUrls = null;
        pendingUrls = new ItemList(1, 1);
        pendingCount = 0;
        for (int i = 0; i < storedUrls.size(); i++) {
            AppRecordStore.getInstance();
            AppRecordStore.deleteRecord((String)(storedUrls.get(i)));
        }
        storedUrls.clear();
        storedUrls = null;
        storedUrls = new ItemList(1, 1);
        loading = false;
        AppConfig.isLoading = false;
        AppConfig.isRefreshing = false;
    }
    /**
     * Reads an int n followed by n UTF queued URLs, then an int m followed by m UTF stored keys,
     * then an int k followed by k length-prefixed responses, each decoded and parsed. A failure in
     * the first two sections leaves the state untouched. A later failure keeps the new lists and
     * any responses already parsed.
     */
    public final void restoreState(DataInputStream in) {
        ItemList[] lists = null;
        try {
            ItemList pendingList;
            ItemList finishedList;
            int count = in.readInt();
            pendingList = new ItemList(1, 1);
            for (int i = 0; i < count; i++) {
                String url = in.readUTF();
                pendingList.add(url);
            }
            count = in.readInt();
            finishedList = new ItemList(1, 1);
            for (int i = 0; i < count; i++) {
                String url = in.readUTF();
                finishedList.add(url);
            }
            lists = new ItemList[] { pendingList, finishedList};
        }
        catch (Exception e) {
            lists = null;
        }
        if (lists == null) return;
        pendingUrls = lists[0];
        storedUrls = lists[1];



        try {
            int total = in.readInt();
            // The count is truncated to a byte, so 300 becomes 44.
            pendingCount = (byte)total;
            for (int i = 0; i < total; i++) {
                int len = in.readInt();
                byte[] data = new byte[len];
                in.readFully(data, 0, data.length);
                String text = FileNameUtil.decodeText(data);
                host.parseResponse(null, text, false, true);
            }
        }
        catch (Exception cache) {
            cache.printStackTrace();
        }
    }
    public final ItemList getPending() { return pendingUrls; }
    public final ItemList getStoredUrls() { return storedUrls; }
}
