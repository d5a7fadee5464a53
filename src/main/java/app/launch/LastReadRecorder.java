package app.launch;

import app.cache.PageCache;
import app.core.FileNameUtil;
import store.AppRecordStore;

public final class LastReadRecorder {
    private static LastReadRecorder instance;

    public static LastReadRecorder getInstance() {
        if (instance == null) {
            instance = new LastReadRecorder();
        }
        return instance;
    }

    /** Stores the current page's title and URL when it is a chapter page. */
    public static void recordLastRead() {
        // Nothing is stored when there is no current page or its URL is not a chapter page URL.
        if (PageCache.getInstance().getCurrent() == null || !FileNameUtil.isChapterUrl(PageCache.getInstance().getCurrent().getUrl())) {
            return;
        }
        // Title and subtitle are joined into one entry
        String title = PageCache.getInstance().getCurrent().getTitle() + PageCache.getInstance().getCurrent().getSubtitle();
        // Each record holds the combined title first, then the URL.
        String[] row = new String[]{title, PageCache.getInstance().getCurrent().getUrl()};
        AppRecordStore.getInstance().addRecord(row);
    }
}
