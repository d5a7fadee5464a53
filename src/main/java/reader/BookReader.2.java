package reader;

import app.cache.MenuNode;
import app.cache.PageCache;
import app.model.Item;
import app.model.MenuItem;
import app.model.TextBuffer;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.launch.TextLayout;
import app.reader2.BookFile;
import app.reader2.LoadCallback;
import midlet.MkBookApp;
import reader.format.PageMetrics;
import store.RecordStore2;
import app.skin.ImageCallback;
import app.ui.timebar.TimeProgressBar;

/**
 * 电子书阅读器控制器：搜索结果翻页、返回处理、书签同步、章节切换与按书籍格式分派。
 */
public final class BookReader implements ImageCallback, LoadCallback {

    private static BookReader instance;
    /** 书籍数据 */
    private ReaderCache readerCache;
    /** 书籍树根节点 */
    public MenuNode book;
    public TextLayout bookPageView;
    /** 当前章节序号 */
    private int chapterIndex;
    /** 忙标志 */
    public boolean busy;
    /** 书架列表 */
    public ItemList bookList;
    private int[] bookIds;
    private ItemList[] categoryLists;
    private ItemList bookmarks;
    private int[] savedOffsets;
    private ItemList[] bookmarkLists;
    /** 时间进度条 */
    public TimeProgressBar progressBar;
    private BookFile bookFile;
    /** 章节已跳转标志 */
    private boolean chapterLoaded;
    /** 当前章节位置 */
    private int[] chapterPos;
    private int pendingChapter = -1;
    public int pageIndex;
    private ItemList currentPage;
    /** 当前批次的搜索结果 */
    public ItemList currentItem;
    /** 当前批次内的位置 */
    private int cacheKey;
    /** 命中总数 */
    private int hitCount;
    /** 全部结果中的位置 */
    private int copyCount;
    /** 搜索中标记 */
    private boolean searching;
    /** 当前批次序号 */
    private int pageStep = 1;
    /** 已保存的批次数 */
    private int batchCount;
    /** 搜索关键词 */
    private String[] searchTerms;
    /** 搜索已结束标志 */
    public boolean atEnd;
    private boolean dirty;
    /** 返回时恢复的页面状态：页面级别、页码、选中项 */
    private int[] scratch = new int[3];
    public int linesPerPage = 5;
    /** 书籍格式类型 */
    public byte bookType = -1;
    public String currentName;
    /** 当前阅读文件路径 */
    private String currentPath = null;
    private long currentOffset = 0L;
    /** 当前分组索引 */
    private int categoryIndex = -1;
    public int currentFilePage = 1;
    private Item[] pageLinks = new Item[2];
    private ItemList searchResults = new ItemList();
    public ItemList bookmarks2;
    /** 最近一次搜索模式 */
    private byte lastFindMode;
    public boolean selectMode;
    public boolean busy2 = false;

    /** 单步翻页（上一个/下一个搜索结果） */
    public final void step(int delta) {
        // An empty batch means either nothing matched (the search is over) or the first batch is
        // still being filled.
        if (currentItem.size() == 0) {
            if (atEnd) {
                MkBookApp.controller.showDialog("没有搜索到内容，请返回到上个页面！",
                        "", "返回",
                        (byte) 9, (byte) 10, null);
                return;
            }
            MkBookApp.controller.showDialog("正在搜索，请稍候！",
                    "", "返回",
                    (byte) 9, (byte) 10, null);
            return;
        }
        copyCount += delta;
        cacheKey += delta;
        // Moving past the last hit once the search has finished rolls both counters back by one.
        // For example, with hitCount 30, copyCount 29 and delta 1, copyCount becomes 30, so it is
        // reset to 29 and cacheKey is moved back.
        if (copyCount >= hitCount && atEnd) {
            // 已到达末尾
            copyCount = hitCount - 1;
            cacheKey--;
            MkBookApp.controller.showDialog("已经到达最后一个了，不能再按'下一个'了喔～！",
                    "", "返回",
                    (byte) 9, (byte) 10, null);
            return;
        }
        // This is before the start of the current batch. A search in progress blocks going
        // backward, and a negative global position means the first hit is already shown.
        if (cacheKey < 0) {
            cacheKey = 0;
            if (searching) {
                MkBookApp.controller.showDialog("正在搜索，请稍候！",
                        "", "返回",
                        (byte) 9, (byte) 10, null);
                return;
            }
            if (copyCount < 0) {
                copyCount = 0;
                MkBookApp.controller.showDialog("已经到达第一个了，不能再按'上一个'了喔～！",
                        "", "返回",
                        (byte) 9, (byte) 10, null);
            } else if (pageStep - 1 > 0) {
                RecordStore2.getInstance();
                // The previous batch is reloaded and positioned on its last item, so stepping back
                // continues without a gap.
                ItemList[] recordResult = RecordStore2.readPage(pageStep - 1);
                currentItem = recordResult[0];
                currentPage = recordResult[1];
                cacheKey = currentItem.size() - 1;
            }
            pageStep--;
            // Batches are numbered from 1, so pageStep never drops below 1, even when no earlier
            // batch was loaded.
            if (pageStep <= 0) pageStep = 1;
            return;
        }
        // This is past the end of the current batch. The global position is restored and cacheKey
        // is clamped to the batch's last item, so both still point at the hit already on screen.
        if (cacheKey >= currentItem.size()) {
            // 已到达末尾或需加载下一批
            copyCount -= delta;
            cacheKey = currentItem.size() - 1;
            if (searching) {
                MkBookApp.controller.showDialog("正在搜索，请稍候！",
                        "", "返回",
                        (byte) 9, (byte) 10, null);
                return;
            }
            // A later batch that is already saved is read back from the record store instead of
            // searching again, and the view starts at its first item.
            if (pageStep < batchCount) {
                RecordStore2.getInstance();
                ItemList[] recordResult = RecordStore2.readPage(pageStep + 1);
                currentItem = recordResult[0];
                currentPage = recordResult[1];
                cacheKey = 0;
                pageStep++;
                return;
            }
            if (atEnd) return;
            // 当前批次翻完，开始搜索下一批次
            startSearch(searchTerms);
            // pageStep counts the batch being searched, so later batches stay numbered from 1
            // upward in order.
            pageStep++;
            return;
        }
        refreshPage();
    }

    /** 开始文本搜索 */
    private void startSearch(String[] terms) {
        String[] searchTerms2 = terms;
        // Both lists are emptied before the thread starts, so step() sees size 0 and reports that
        // the search is running.
        if (currentPage == null) {
            currentPage = new ItemList(10, 5);
            currentItem = new ItemList(10, 5);
        } else {
            currentPage.clear();
            currentItem.clear();
        }
        new LoadThread(this, searchTerms2).start();
    }

    /** 从界面恢复后继续显示 */
    public final void resumeView() {
        if (busy) busy = false;
        BookReader self = this;
        MkBookApp.controller.display.view.setBusy(false);
        self.pageLinks[1] = null;
        self.pageLinks[0] = null;

        // Only content pages (levels 7 and 10) or a missing book go through the level switch. Any
        // other level is reached there only when book is null.
        if (PageCache.getInstance().getCurrent().getLevel() == 7
                || PageCache.getInstance().getCurrent().getLevel() == 10
                || book == null) {
            switch (PageCache.getInstance().getCurrent().getLevel()) {
                case 6:
                    categoryIndex = -1;
                    reloadSearch();
                    // Level 6 breaks out of the switch instead of returning, so it reloads the
                    // search and then also goes back.
                    break;
                case 7:
                    displayPage(bookType, currentPath, currentOffset,
                            ((TextBuffer) PageCache.getInstance().getCurrent().getTags().get(
                                    PageCache.getInstance().getCurrent().rowCount)).label);
                    restoreState();
                    return;
                case 8:
                    showBookList(null, true, 1);
                    return;
                case 9:
                    showBookList(null, true, 1);
                    return;
                case 10:
                    displayPage(bookType, currentPath, currentOffset, null);
                    restoreState();
                    return;
                case 11:
                    if (busy2) clearSelection();
                    showBookList(null, true, 1);
                    return;
                case 12:
                    if (busy2) clearSelection();
                    showBookList(null, true, 1);
                    return;
                case 13:
                    searchResults.clear();
                    if (busy2) clearSelection();
                    if (categoryIndex == -1) {
                        showBookList(null, true, 1);
                        return;
                    } else {
                        showCategory(null, currentFilePage);
                        return;
                    }
                case 16:
                    categoryIndex = -1;
                    showBookList(null, true, 1);
                    return;
                case 18:
                    if (busy2) clearSelection();
                    openBookmarks(null, 1);
                    return;
                case 20:
                    // At level 20 the result depends on linesPerPage. 5 goes back, 6 and 16 show
                    // the book list, and any other value does nothing.
                    switch (linesPerPage) {
                        case 5:
                            MkBookApp.controller.goBack();
                            return;
                        case 6:
                        case 16:
                            showBookList(null, true, 1);
                        default:
                            return;
                    }
                case 21:
                    showBookList(null, true, 1);
                    return;
                default:
                    return;
            }
            MkBookApp.controller.goBack();
            return;
        }
        // Format 2 books reopen at offset 0. Other formats reopen at the first span of the current
        // row.
        if (bookType == 2 && readerCache.getFormat() == 2) {
            showBook(book, false, book.rowCount, 0, true);
        } else {
            TextBuffer buf = (TextBuffer) book.getTags().get(book.rowCount);
            showBook(book, false, book.rowCount, buf.spans[buf.rowCount][0], true);
            // The progress bar is restarted only if it is stopped.
            if (progressBar != null && !progressBar.isRunning()) {
                progressBar.setRunning(true);
            }
        }
        MkBookApp.controller.getMenu().setEnabled(true);
    }

    /** 返回上级 */
    public final void onBack() {
        // Levels 6, 13, 16 and 18 break out of the switch to reloadPage. Every other level returns
        // on its own branch.
        switch (PageCache.getInstance().getCurrent().getLevel()) {
            case 5:
                categoryIndex = -1;
                showBookList(null, true, 1);
                return;
            case 6:
                categoryIndex = -1;
                reloadSearch();
                break;
            case 7:
                return;
            case 8:
                reloadPage();
                return;
            case 9:
                reloadPage();
                return;
            case 10:
                return;
            case 11:
                reloadPage();
                return;
            case 12:
            case 14:
            case 15:
            case 17:
            case 19:
            case 21:
            default:
                return;
            case 13:
                searchResults.clear();
                break;
            case 16:
                categoryIndex = -1;
                break;
            case 18:
                break;
        }
        reloadPage();
    }

    /** 重载当前页（从内容页返回时） */
    private void reloadPage() {
        // Content pages and a missing book are left as they are, so reloadPage only re-shows an
        // open book's list view.
        if (PageCache.getInstance().getCurrent().getLevel() == 7
                || PageCache.getInstance().getCurrent().getLevel() == 10
                || book == null) {
            return;
        }
        if (bookType == 2 && readerCache.getFormat() == 2) {
            showBook(book, false, book.rowCount, 0, true);
        } else {
            TextBuffer buf = (TextBuffer) book.getTags().get(book.rowCount);
            showBook(book, false, book.rowCount, buf.spans[buf.rowCount][0], true);
            if (progressBar != null) progressBar.setRunning(true);
        }
    }

    /** 恢复保存的页面状态 */
    private void restoreState() {
        // scratch holds the level, page number and selection to restore. Without it, the app falls
        // back to page 1 of the book list.
        if (scratch == null) {
            showBookList(null, true, 1);
            return;
        }
        switch (scratch[0]) {
            case 5:
                MkBookApp.controller.goBack();
                break;
            case 6:
                showBookList(null, true, scratch[1]);
                break;
            case 11:
                openRecent(null, scratch[1]);
                break;
            case 13:
                showSearchResults(null, scratch[1]);
                break;
            case 16:
                showCategory(null, scratch[1]);
                break;
            case 18:
                openBookmarkDir(null, scratch[1]);
                break;
            default:
                showBookList(null, true, 1);
                break;
        }
        // The selection is applied to whichever page is current after the switch above has shown
        // it.
        PageCache.getInstance().getCurrent().selEnd = scratch[2];
    }

    /** 保存书架数据 */
    private void saveBookmarks() {
        RecordStore2.getInstance();
        RecordStore2.saveLists(bookList, bookIds, categoryLists);
    }

    /** 加载书签数据 */
    private void loadBookmarks() {
        RecordStore2.getInstance();
        RecordStore2.saveBookmarks(bookmarks, savedOffsets, bookmarkLists);
    }

    /** 把书架中还没有的项加入书架 */
    public final void syncItems() {
        // Only find mode 4 merges results into the shelf.
        if (lastFindMode == 5 || lastFindMode != 4) return;

        for (int i = 0; i < bookmarks2.size(); i++) {
            boolean found = false;
            MenuItem item = (MenuItem) bookmarks2.get(i);
            // Items are matched by title. Once an item is added, later items in bookmarks2 with
            // the same title are skipped as well.
            for (int j = 0; j < bookList.size(); j++) {
                if (((MenuItem) bookList.get(j)).titleText.equals(item.titleText)) {
                    found = true;
                    break;
                }
            }
            if (found) continue;
            // Align values 12, 13 and 14 become 2, 1 and 3. Other values are kept.
            switch (((MenuItem) bookmarks2.get(i)).align) {
                case 12:
                    ((MenuItem) bookmarks2.get(i)).align = 2;
                    break;
                case 13:
                    ((MenuItem) bookmarks2.get(i)).align = 1;
                    break;
                case 14:
                    ((MenuItem) bookmarks2.get(i)).align = 3;
                    break;
            }
            ((MenuItem) bookmarks2.get(i)).footer = "未阅";
            ((MenuItem) bookmarks2.get(i)).summary = "...";
            ((MenuItem) bookmarks2.get(i)).extra = new StringBuffer()
                    .append("lReader://opFile?lId=0&sId=0&dir=")
                    .append(FileNameUtil.getParam(((MenuItem) bookmarks2.get(i)).extra, "dir")).toString();
            // The same object is added to the shelf, so clearing bookmarks2 afterward does not
            // remove it from bookList.
            bookList.add(bookmarks2.get(i));
        }
        busy = false;
        bookmarks2.clear();
        // The shelf is saved only after all new items are added, so it is written once per merge.
        saveBookmarks();
        showBookList(null, true, 1);
    }

    /** 显示文件列表 */
    public final void showFileList() {
        // The list shows 10 chapters per page. For example, chapterIndex 25 gives (24/10)+1 = 3,
        // and chapterIndex 0 gives 1 because -1/10 truncates to 0.
        openUrl(new StringBuffer().append("lReader://FileList?pNum=")
                .append((chapterIndex - 1) / 10 + 1).toString());
    }

    /** 切换章节（上一章/下一章） */
    public final void changeChapter(int delta) {
        // A book with no catalog resets the chapter to 0 and does not move.
        if (readerCache.getStrings(bookType) == null || readerCache.getStrings(bookType).length == 0) {
            chapterIndex = 0;
            MkBookApp.controller.showDialog("该书籍没有目录喔！～", "", "返回",
                    (byte) 9, (byte) 10, null);
            return;
        }
        chapterIndex += delta;
        if (chapterIndex < 0) {
            chapterIndex = 0;
            MkBookApp.controller.showDialog("已经到达第一章了！不能再按上一章了喔！～", "", "返回",
                    (byte) 9, (byte) 10, null);
            return;
        }
        if (chapterIndex >= readerCache.getTypeCount(bookType)) {
            chapterIndex = readerCache.getTypeCount(bookType) - 1;
            // A type count of 0 would make the clamp -1, so the index is held at 0.
            if (chapterIndex == -1) chapterIndex = 0;
            MkBookApp.controller.showDialog("已经到达最后一章了！不能再按下一章了喔！～", "", "返回",
                    (byte) 9, (byte) 10, null);
            return;
        }
        chapterPos = readerCache.getIndices(bookType, chapterIndex);
        // This flag stops layoutPage from advancing the start by one, so the jump lands on the
        // chapter's own first position.
        chapterLoaded = true;
        book.resetLayout();
        book.refreshChildren(false);
        layoutPage(chapterPos[0], -1, chapterPos[1], chapterPos[2], 0, true);
        // The title shows the chapter as 1-based. For example, index 4 is shown as "(5)".
        MkBookApp.controller.getTitleBar()
                .setTitle(new StringBuffer().append(getBookName())
                        .append("(").append(chapterIndex + 1).append(")").toString());
        PageCache.getInstance().getCurrent()
                .setTitle(new StringBuffer().append(getBookName())
                        .append("(").append(chapterIndex + 1).append(")").toString());
    }

    private int getBookType() {
        switch (bookType) {
            case 1:
                return PageMetrics.lineCount / PageMetrics.lineCount;
            case 2:
                readerCache.getBufferSize();
                readerCache.getBlockSize();
                return 8;
            case 3:
                return 1;
            default:
                return 0;
        }
    }

    /** 获取书籍名称 */
    private String getBookName() {
        switch (bookType) {
            case 1:
                return readerCache.getTitle();
            case 2:
                return readerCache.getNames()[0];
            case 3:
                return readerCache.getNote();
            default:
                return "书本名字";
        }
    }

    /** 跳转到指定位置 */
    private void seekTo(int index, int offset) {
        switch (bookType) {
            case 1:
                readerCache.finishChapter(index, offset);
                break;
            case 2:
                readerCache.seekPage(index, offset);
                break;
            case 3:
                readerCache.finishNotes(index, offset);
                break;
        }
    }

    /** 布局页面 */
    private void layoutPage(int start, int count, int from, int to, int step, boolean forward) {
        switch (bookType) {
            case 1:
                // Moving forward normally starts one past the given position. A chapter jump or
                // the dirty flag keeps it in place.
                if (forward && !chapterLoaded && !dirty) start++;
                openPage(start, from, to, forward);
                break;
            case 2:
                showItems(start, count, from, to, step, forward);
                break;
            case 3:
                if (forward && !chapterLoaded && !dirty) start++;
                showFolder(start, from, to, forward);
                break;
        }
    }

    /** 获取行偏移量 */
    private int[] getLineOffsets(int chapter, int page, int line) {
        switch (bookType) {
            case 1:
                return readerCache.getChapterRange(chapter, line);
            case 2:
                return readerCache.locateIndex(chapter, page, line);
            case 3:
                return readerCache.getNoteLines(chapter, line);
            default:
                return null;
        }
    }
}
