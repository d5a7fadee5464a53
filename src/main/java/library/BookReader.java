package library;

import app.model.ImageEntry;
import app.model.MenuItem;
import app.model.TextBuffer;
import app.cache.MenuFactory;
import app.cache.MenuNode;
import app.cache.PageCache;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.core.AppConfig;
import app.util.ScreenSwitcher;
import app.skin.ImageCallback;
import app.skin.SkinCache;
import app.reader.page.TextPainter;
import gfx.base.widget.ProgressBar;
import javax.microedition.lcdui.Image;
import app.launch.TextLayout;
import app.reader2.BookFile;
import app.reader2.FileLoader;
import app.reader2.LoadCallback;
import app.text.Paginator;
import store.RecordStore2;

import midlet.MkBookApp;

/**
 * Holds the state of the one open book together with the shelf, category and bookmark lists.
 * Closing a book through displayPage saves the reading position and then clears this state.
 */
public final class BookReader implements ImageCallback, LoadCallback {

    private static BookReader instance;
    private ReaderCache book2;
    public MenuNode book;
    public TextLayout bookPageView;
    private int bookId;
    private int pageSize;
    private int chapterIndex;
    public ItemList bookList;
    private int[] bookIds;
    private ItemList[] categoryLists;
    private ItemList bookmarks;
    /**
     * Runs parallel to bookmarkLists: savedOffsets[i] is the MId of the folder whose entries are
     * bookmarkLists[i]. Folders in bookmarks point at a slot by the MId in their extra, not by
     * position.
     */
    private int[] savedOffsets;
    private ItemList[] bookmarkLists;
    public ProgressBar progressBar;
    private BookFile bookFile;
    private int pendingChapter = -1;
    public int topIndex;
    public int focusIndex;
    private ItemList cachedList;
    public ItemList resultList;
    private int pageCount;
    private boolean dirty;
    private int selectedIndex = -1;
    public int pageStep = 5;
    public byte bookType = -1;
    public Image coverImage;
    public String bookName;
    public int bookIndex;
    private String currentDir = null;
    private String currentPath = null;
    private long currentOffset = 0L;
    private String categoryName = null;
    private MenuItem selectedItem = null;
    private int categoryIndex = -1;
    private int lastCategoryIndex = -1;
    private boolean actionPending = false;
    private int duplicateCount = 0;
    public boolean loading;
    public int pageNumber = 1;
    public ItemList searchResults;
    public boolean fullScreen;
    public boolean selectMode = false;
    public boolean editMode = false;
    private ItemList selectedItems = new ItemList();

    /**
     * True only when the book type is 2 and book2 reports format 2. Both conditions are checked
     * again in several methods below.
     */
    public final boolean isReadingBook() {
        if (bookType == 2) {
            if (book2.getFormat() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * The progress bar is enabled for every book except type 2 with format 2. That case also
     * clears the waiting state. A redraw is always requested.
     */
    private void updateProgressState() {
        progressBar.setEnabled(true);
        if (bookType == 2) {
            if (book2.getFormat() == 2) {
                MkBookApp.controller.setWaiting(false);
                progressBar.setEnabled(false);
            }
        }
        MkBookApp.controller.redraw = true;
    }

    /**
     * The current node's tag at rowCount must be a TextBuffer, otherwise the cast fails.
     */
    public final void reloadPage2() {
        displayPage(bookType, currentPath, currentOffset, ((TextBuffer) PageCache.getInstance().getCurrent().getTags().get(PageCache.getInstance().getCurrent().rowCount)).text);
    }

    /**
     * Records the close-time position in the recent list and in the shelf or category entry, then
     * releases the book. Any exception is swallowed, and every step after the failing one is
     * skipped.
     */
    private void displayPage(byte kind,// 阅读的文章类型
            String title,// 书籍名称
            long offset,// 阅读位置
            final String text) {// 所处页面文本内容
        pendingChapter = -1;
        Paginator.getInstance().setSeparator('\u00a7');
        // For format 2 the buffer is cleared and waiting is shown before the position is read.
        if (book2.getFormat() == 2) {
            MkBookApp.controller.setWaiting(true);
            book2.clearBuffer();
        }
        try {
        // 起始页码和文字
        int row = 0;
        int firstIdx = 0;
        String firstText = " ";
        String posText = "";
        // Leaving this labelled block with break skips only the recent-list update. The shelf
        // update and the release below still run.
        recent: {
        if (kind == 2 && book2.getFormat() == 2) {
            row = book2.getSize();
            // The page shown is never below 1, even when getSize() returns 0 or less.
            if (row <= 0) {
                row = 1;
            }
            firstText = "看到第" + row + "页";
            try {
                // The 10000L factor keeps the product in long before the division. For example,
                // 512 bytes read of 2048 gives 2500. A zero size or a null bookFile throws here,
                // and posText stays "".
                posText = TextPainter.getInstance().formatFixedPoint(
                        (int) (book2.getTotalLength() * 10000L / bookFile.source.fileSize()), 2) + "%";
            } catch (Exception ignored) {
            }
        } else {
            row = PageCache.getInstance().getCurrent().rowCount;
            // Caps the row at the last tag, so a rowCount past the end still reads a valid
            // TextBuffer.
            if (row >= PageCache.getInstance().getCurrent().getTags().size()) {
                row = PageCache.getInstance().getCurrent().getTags().size() - 1;
            }
            TextBuffer tb = (TextBuffer) PageCache.getInstance().getCurrent().getTags().get(row);
            if (tb.ranges == null) {
                break recent;
            }
            firstIdx = tb.ranges[tb.rowCount][0];
            if (text != null) {
                // The preview spans as many small characters as fit in touchY - 40, minus one. For
                // example, touchY 240 and width 12 gives 200 / 12 - 1 = 15 characters after
                // firstIdx. The result is then clamped into the text.
                int end = firstIdx + (AppConfig.touchY - 40) / AppConfig.w_xiao - 1;
                if (end >= text.length()) {
                    end = text.length() - 1;
                }
                if (end < 0) {
                    end = 0;
                }
                // substring excludes the character at end, so the preview is at most end -
                // firstIdx characters long.
                firstText = text.substring(firstIdx, end) + "...";
            }
            posText = TextPainter.getInstance().formatFixedPoint(progressBar.percent, 2) + "%";
        }

        // 封面样式
        Image cover = null;
        switch (kind) {
            case 1:
                cover = SkinCache.txtImage;
                break;
            case 2:
                cover = SkinCache.umdImage;
                break;
            case 3:
                cover = SkinCache.ggbookImage;
                break;
            case 4:
                cover = SkinCache.dirImage;
                break;
        }

        // Only kinds 1 to 4 get a cover, so only they are added to the recent list.
        if (cover != null) {
            char[] txt = firstText.toCharArray();
            for (int i = 0; i < txt.length; i++) {
                if (txt[i] == '\r') {
                    txt[i] = ' ';
                }
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < txt.length; i++) {
                sb.append(txt[i]);
            }
            firstText = sb.toString();
            MenuItem mi = (MenuFactory.getInstance()).newMenuItem(
                    kind,
                    title,
                    firstText,
                    posText,
                    "lReader://opFile?lId=" + row + "&sId=" + firstIdx + "&dir=" + currentDir,
                    (byte) 4,
                    AppConfig.smallFont,
                    (byte) 0,
                    offset,
                    FileNameUtil.currentTimeText(),
                    cover,
                    0,
                    true);

            // 移除重复并插入到最近阅读首位
            int existIdx = -1;
            // An entry is matched by its type (align) and by its "dir" parameter. The first match
            // is removed, which keeps at most one recent entry per book.
            for (int i = 0; i < MkBookApp.controller.recentList.size(); ++i) {
                if ((((MenuItem) MkBookApp.controller.recentList.get(i)).align == mi.align)
                        && ((FileNameUtil.getParam(((MenuItem) MkBookApp.controller.recentList.get(i)).extra, "dir")
                                .equals(currentDir)))) {
                    existIdx = i;
                    break;
                }
            }
            if (existIdx != -1) {
                MkBookApp.controller.recentList.removeAt(existIdx);
            }
            // The newest entry goes to index 0, and the whole list is saved straight after.
            MkBookApp.controller.recentList.insert(0, mi);

            // 保存最近阅读列表
            RecordStore2.getInstance();
            RecordStore2.saveRecent(MkBookApp.controller.recentList);
        }
        }

        // 维护书架项的详情（summary + 位置）
        if (currentDir != null) {
            int row2 = 0;
            int firstIdx2 = 0;
            String firstText2 = " ";
            String posText2 = "";
            if (kind == 2 && book2.getFormat() == 2) {
                MkBookApp.controller.getBrowser().listView.resetScroll();
                focusIndex = 0;
                topIndex = 0;
                MkBookApp.controller.getBrowser().listView.topIndex = 0;
                MkBookApp.controller.getBrowser().listView.focusIndex = 0;
                row2 = book2.getSize();
                if (row2 <= 0) {
                    row2 = 1;
                }
                firstText2 = "看到第" + row2 + "页";
                try {
                    posText2 = TextPainter.getInstance().formatFixedPoint(
                            (int) (book2.getTotalLength() * 10000L / bookFile.source.fileSize()), 2) + "%";
                } catch (Exception ignored) {
                }
            } else {
                row2 = PageCache.getInstance().getCurrent().rowCount;
                if (row2 >= PageCache.getInstance().getCurrent().getTags().size()) {
                    row2 = PageCache.getInstance().getCurrent().getTags().size() - 1;
                }
                TextBuffer tb2 = (TextBuffer) PageCache.getInstance().getCurrent().getTags().get(row2);
                // Unlike the recent-list block, this returns from the method. The release and
                // reset steps below are skipped, and bookType and bookFile keep their values.
                if (tb2.ranges == null) {
                    return;
                }
                firstIdx2 = tb2.ranges[tb2.rowCount][0];
                if (text != null) {
                    int end2 = firstIdx2 + (AppConfig.touchY - 40) / AppConfig.w_xiao - 1;
                    if (end2 >= text.length()) {
                        end2 = text.length() - 1;
                    }
                    if (end2 < 0) {
                        end2 = 0;
                    }
                    firstText2 = text.substring(firstIdx2, end2) + "...";
                }
                posText2 = TextPainter.getInstance().formatFixedPoint(progressBar.percent, 2) + "%";
            }
            // The shelf is searched first. Categories are searched only when no shelf entry
            // matched.
            boolean matched = false;
            if (bookList != null) {
                for (int i = 0; i < bookList.size(); ++i) {
                    if (((MenuItem) bookList.get(i)).align == bookType
                            && ((FileNameUtil.getParam(((MenuItem) bookList.get(i)).extra, "dir").equals(currentDir)))) {
                        MenuItem target = (MenuItem) bookList.get(i);
                        target.summary = firstText2;
                        target.footer = posText2;
                        target.extra = "lReader://opFile?lId=" + row2 + "&sId=" + firstIdx2 + "&dir=" + currentDir;
                        saveBookList();
                        matched = true;
                        break;
                    }
                }
            }
            if (!matched && categoryLists != null) {
                for (int c = 0; c < categoryLists.length; ++c) {
                    ItemList currentCategory = categoryLists[c];
                    if (currentCategory == null) {
                        continue;
                    }
                    // The break leaves only this category. Each category still updates its first
                    // match, and the list is saved once per match.
                    for (int i = 0; i < currentCategory.size(); ++i) {
                        if (((MenuItem) currentCategory.get(i)).align == bookType
                                && ((FileNameUtil.getParam(((MenuItem) currentCategory.get(i)).extra, "dir").equals(currentDir)))) {
                            MenuItem target = (MenuItem) currentCategory.get(i);
                            target.summary = firstText2;
                            target.footer = posText2;
                            target.extra = "lReader://opFile?lId=" + row2 + "&sId=" + firstIdx2 + "&dir=" + currentDir;
                            saveBookList();
                            break;
                        }
                    }
                }
            }
        }

        // 释放阅读资源
        if (bookFile != null) {
            (FileLoader.getInstance()).release(bookFile);
            book2.clearType(bookType);
            bookFile = null;
        }
        // Reached only when nothing above threw. The next book then opens with bookType -1 and no
        // current directory.
        bookType = -1;
        book = null;
        bookId = 0;
        pageSize = 0;
        chapterIndex = 0;
        currentDir = null;
        progressBar.setEnabled(false);
        }
        catch(Exception ex){
        }
    }

    /**
     * Only levels 7 and 10 add a bookmark. For type 2 with format 2 no text is passed, so the
     * preview stays " ".
     */
    public final void onPageChanged() {
        MenuNode currentNode = PageCache.getInstance().getCurrent();
        if (currentNode.getLevel() == 7 || currentNode.getLevel() == 10) {
            if (bookType == 2 && book2.getFormat() == 2) {
                addBookmark(bookType, currentPath, currentOffset, null);
            } else {
                addBookmark(bookType, currentPath, currentOffset, ((TextBuffer) currentNode.getTags().get(currentNode.rowCount)).text);
            }
        }
    }

    /**
     * Builds a bookmark entry and files it under a per-directory folder in bookmarks. A new folder
     * is created when none matches currentDir.
     */
    private void addBookmark(byte kind, String title, long offset, String summary) {
        // 生成书签显示
        int row = 0;
        int firstIdx = 0;
        String firstText = " ";
        String posText = "";
        if (kind == 2 && book2.getFormat() == 2) {
            row = book2.getSize();
            // Unlike displayPage, this shows getSize() + 1 with no lower clamp.
            firstText = "看到第" + (row + 1) + "页";
            try {
                posText = TextPainter.getInstance().formatFixedPoint(
                        (int) (book2.getTotalLength() * 10000L / bookFile.source.fileSize()), 2) + "%";
            } catch (Exception ignored) {
            }
        } else {
            row = PageCache.getInstance().getCurrent().rowCount;
            TextBuffer tb = (TextBuffer) PageCache.getInstance().getCurrent().getTags().get(row);
            firstIdx = tb.ranges[tb.rowCount][0];
            if (summary != null) {
                int end = firstIdx + (AppConfig.touchY - 40) / AppConfig.w_xiao - 1;
                if (end >= summary.length()) {
                    end = summary.length() - 1;
                }
                if (end < 0) {
                    end = 0;
                }
                firstText = summary.substring(firstIdx, end) + "...";
            }
            posText = TextPainter.getInstance().formatFixedPoint(progressBar.percent, 2) + "%";
        }

        // 封面样式
        Image cover = null;
        switch (kind) {
            case 1:
                cover = SkinCache.txtImage;
                break;
            case 2:
                cover = SkinCache.umdImage;
                break;
            case 3:
                cover = SkinCache.ggbookImage;
                break;
            case 4:
                cover = SkinCache.dirImage;
                break;
        }
        // 去掉换行
        char[] txt = firstText.toCharArray();
        for (int i = 0; i < txt.length; i++) {
            if (txt[i] == '\r') {
                txt[i] = ' ';
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < txt.length; i++) {
            sb.append(txt[i]);
        }
        firstText = sb.toString();

        MenuItem bookmarkItem = (MenuFactory.getInstance()).newMenuItem(
                kind,
                title,
                firstText,
                posText,
                "lReader://opFile?lId=" + row + "&sId=" + firstIdx + "&dir=" + currentDir,
                (byte) 4,
                AppConfig.smallFont,
                (byte) 0,
                offset,
                FileNameUtil.currentTimeText(),
                cover,
                0,
                true);

        // 保存到 bookmarks
        int maxId = 0;
        int existIdx = -1;
        // maxId is computed only when all three lists exist. On first use they start with a single
        // slot of id 0 and an empty list.
        if (bookmarks != null && savedOffsets != null && bookmarkLists != null) {
            for (int i = 0; i < savedOffsets.length; ++i) {
                if (maxId <= savedOffsets[i]) {
                    maxId = savedOffsets[i];
                }
            }
            // This gives an id one above every saved id. For example, {0, 3, 5} gives 6.
            maxId++;
            // There is no break, so the last folder whose dir matches wins.
            for (int i = 0; i < bookmarks.size(); ++i) {
                if ((FileNameUtil.getParam(((MenuItem) bookmarks.get(i)).extra, "dir")).equals(currentDir)) {
                    existIdx = i;
                }
            }
        } else {
            bookmarks = new ItemList();
            savedOffsets = new int[1];
            savedOffsets[0] = 0;
            bookmarkLists = new ItemList[1];
            bookmarkLists[0] = new ItemList();
        }

        // The URL holds "?MId=<id>?pNum=1". The parsing below depends on that exact order.
        MenuItem categoryItem = (MenuFactory.getInstance()).newMenuItem(
                (byte) 4,
                title,
                "最新书签：" + FileNameUtil.currentTimeText(),
                "( 1 )",
                "lReader://bMarkDirList?MId=" + maxId + "?pNum=1" + "&dir=" + currentDir,
                (byte) 4,
                AppConfig.smallFont,
                (byte) 0,
                offset,
                FileNameUtil.currentTimeText(),
                SkinCache.dirImage,
                0,
                true);

        // The two arrays grow together, so the new id and its list share the last index.
        if (existIdx == -1) {
            savedOffsets = FileNameUtil.grow(savedOffsets, 1);
            savedOffsets[savedOffsets.length - 1] = maxId;
            bookmarkLists = FileNameUtil.grow(bookmarkLists, 1);
            bookmarkLists[bookmarkLists.length - 1] = new ItemList();
            bookmarks.insert(0, categoryItem);

            bookmarkLists[bookmarkLists.length - 1].append(bookmarkItem);
        } else {
            MenuItem category = (MenuItem) bookmarks.get(existIdx);
            int mId = 0;
            if (category.extra.indexOf("?pNum") != -1) {
                // The +5 skips "?MId=". For example, "...?MId=6?pNum=1&dir=x" gives 6. Without
                // "?pNum" the rest of the string is parsed.
                mId = Integer.parseInt(category.extra.substring(category.extra.indexOf("?MId") + 5, category.extra.indexOf("?pNum")));
            } else {
                mId = Integer.parseInt(category.extra.substring(category.extra.indexOf("?MId") + 5));
            }
            // There is no break, so every slot carrying the matching id receives the bookmark and
            // a new count.
            for (int i = 0; i < savedOffsets.length; ++i) {
                if (mId == savedOffsets[i]) {
                    bookmarkLists[i].append(bookmarkItem);
                    category.summary = "最新书签：" + FileNameUtil.currentTimeText();
                    category.footer = "( " + bookmarkLists[i].size() + " )";
                }
            }
        }
        saveBookmarks();
        MkBookApp.controller.showDialog("已经添加书签成功了喔！～按返回继续阅读！", "", "返回", (byte) 9, (byte) 10, null);
    }

    /**
     * The first call builds a level-10 page holding one image entry and shows it. Later calls only
     * replace that entry's image. Exceptions, for example from a null image, are swallowed.
     */
    public final void showCartoon(Image first,// 首张图
            String title,
            int totalPages) {
        try{
        if (book == null) {
            // 初始化阅读信息
            byte level = 10;
            String url = "lReader://readCartoon";
            MenuNode page = new MenuNode();
            page.setBusy(true);
            page.setLevel(level);
            page.setTitle(title + "(" + totalPages + ")");
            page.setSubtitle("");
            page.setUrl(url);
            page.setKind((byte) 100);

            ItemList itemList = new ItemList();
            itemList.append((MenuFactory.getInstance()).newImageEntry(
                    "lReader://fRead?pId=" + (totalPages + 1),
                    "漫画" + totalPages,
                    "",
                    (byte) 1,
                    first));
            page.setChildren(itemList);

            book = page;
            book.setScrollX(first.getHeight());

            // 将书籍显示在屏幕上
            showBook(book, false, 0, 0, false);
            updateProgressState();
        }

        // 更新首项图片
        ImageEntry first2 = (ImageEntry) book.getTags().get(0);
        first2.icon = first;
        first2.imageWidth = first.getWidth();
        first2.imageHeight = first.getHeight();
        // Images at least as wide as the screen are pinned at -8. Smaller ones are centred. For
        // example, (240 - 200) / 2 = 20.
        if (first2.imageWidth >= ScreenSwitcher.screenWidth) {
            first2.imageX = -8;
        } else {
            first2.imageX = (AppConfig.touchY - first2.imageWidth) / 2;
        }
        if (first2.imageHeight >= ScreenSwitcher.screenHeight) {
            first2.imageY = 0;
        } else {
            first2.imageY = (AppConfig.touchX - 8 - first2.imageHeight) / 2;
        }
        // 更新
        book.setScrollX(first2.imageHeight);
        MkBookApp.controller.setFullRedraw(true);
        MkBookApp.controller.repaint();
        }
        
        catch(Exception ex){
        }
    }

    // 关闭当前阅读并显示书库列表
    public final void showBookList(String url, boolean forceRefresh, int returnPageNumber) {
        // Leaving level 7 or 10 first saves the position through displayPage. Level 10 passes no
        // text.
        if(PageCache.getInstance().getCurrent().getLevel() == 7){
            displayPage(bookType, currentPath, currentOffset, ((TextBuffer) PageCache.getInstance().getCurrent().getTags().get(PageCache.getInstance().getCurrent().rowCount)).text);
        } else if(PageCache.getInstance().getCurrent().getLevel() == 10){
            displayPage(bookType, currentPath, currentOffset,null);
        }
        if (selectMode && !actionPending) {
            if (PageCache.getInstance().getCurrent().getLevel() == 16) {
                clearSelection();
            }
        }
        // 重置书籍分类首项索引
        categoryIndex = -1;
        // 释放阅读资源
        if (bookFile != null) {
            (FileLoader.getInstance()).release(bookFile);
            // This covers leaving from other levels, or a displayPage that stopped before
            // releasing.
            book2.clearType(bookType);
            bookFile = null;
        }
        bookType = -1;

        // 显示列表
        String url0 = url;
        // With no url, the shelf opens on returnPageNumber.
        if (url == null) {
            url0 = "lReader://bList?pNum=" + returnPageNumber;
        }
        showList(bookList, url0, "我的书库",
                null, (byte) 6, forceRefresh, returnPageNumber);
        
        // A pending move, either an item or a source category, is cancelled when the shelf is
        // shown.
        if (selectedItem != null || lastCategoryIndex != -1) {
            deselectAll();
            MkBookApp.controller.showMainScreen();
        }
    }

    public final boolean hasSelectedItem() {
        if (selectedItem != null || lastCategoryIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * The url's Bid picks the category and updates categoryIndex. When no id in bookIds matches,
     * nothing is shown.
     */
    private void showCategory(String url,int pageNum) {
        // 当前浏览既可能是书库也可能是书籍分类
        {
            if (selectedItem != null) {
                setOperation(selectedItem);
            }
            MenuItem currentItem = null;
            if (PageCache.getInstance().getCurrent().getLevel() == 6) {
                currentItem = getCurrentItem();
                if (currentItem != null) {
                    categoryName = currentItem.titleText;
                }
            }

            // 显示书籍分类列表 / 同时更新当前所在分类
            int category = -1;
            if (url == null) {
                // With no url, categoryIndex must index bookIds.
                url = "lReader://myBListSort?Bid=" + bookIds[categoryIndex] + "?pNum=" + pageNum;
            }
            if (url.indexOf("?pNum") == -1) {
                // The +5 skips "?Bid=". For example, "...?Bid=12?pNum=3" gives 12.
                category = Integer.parseInt(url.substring(url.indexOf("?Bid=") + 5));

            } else {
                category = Integer.parseInt(url.substring(url.indexOf("?Bid=") + 5, url.indexOf("?pNum")));
            }
            
            String title = categoryName;
            for (int i = 0; i < bookIds.length; ++i) {
                if (category == bookIds[i]) {
                    categoryIndex = i;
                    showList(categoryLists[i], url, title,
                            "该分类没有任何书籍！", (byte) 16, true,pageNum);
                    return;
                }
            }
        }
    }

    /**
     * Items are matched against the shelf by title only. A title already present is not moved.
     */
    private void moveItems() {
        if (selectMode) {
            if (selectedItems == null || selectedItems.size() == 0) {
                MkBookApp.controller.showDialog("您还没有选择要移出的文件！", "", "返回",
                        (byte) 9, (byte) 10, null);
                return;
            } else {
                for (int i = 0; i < selectedItems.size(); i++) {
                    MenuItem item = (MenuItem) selectedItems.get(i);
                    boolean sign = true;
                    // bookList grows inside this loop, so a second selected item with the same
                    // title also counts as a duplicate.
                    for (int j = 0; j < bookList.size(); j++) {
                        MenuItem existed = (MenuItem) bookList.get(j);
                        if (item.titleText.equals(existed.titleText)) {
                            sign = false;
                            break;
                        }
                    }
                    if (sign == true) {
                        bookList.append(selectedItems.get(i));
                        categoryLists[categoryIndex].add(selectedItems.get(i));
                        refreshDirCount(categoryIndex);
                    } else {
                        duplicateCount++;
                    }
                }
                saveBookList();
                showBookList(null, true, 1);
                clearSelection();
                // The count is reported once and then reset for the next move.
                if (duplicateCount != 0) {
                    MkBookApp.controller.showDialog("有" + duplicateCount + "个重复文件没有执行移动！", "", "返回",
                            (byte) 9, (byte) 10, null);
                    duplicateCount = 0;
                }
                return;
            }
        } else {
            MenuItem item = getCurrentItem();
            // align 15 is refused here. startMove accepts only 1, 2 and 3.
            if (item == null || item.align == 15) {
                MkBookApp.controller.showDialog("你选择的不是书籍喔，请选择书籍后再进行移出操作！！", "", "返回",
                        (byte) 9, (byte) 10, null);
                return;
            } else {
                for (int j = 0; j < bookList.size(); j++) {
                    MenuItem existed = (MenuItem) bookList.get(j);
                    if (item.titleText.equals(existed.titleText)) {
                        MkBookApp.controller.showDialog("目标文件中已经有与此文件同名的文件了！", "", "返回",
                                (byte) 9, (byte) 10, null);
                        return;
                    }
                }
                bookList.append(item);
                categoryLists[categoryIndex].add(item);
                refreshDirCount(categoryIndex);
                saveBookList();
                showBookList(null, true, 1);
                clearSelection();
                return;
            }
        }
    }

    /**
     * Records where the move started: -1 from level 6, categoryIndex from level 16. Other levels
     * leave lastCategoryIndex unchanged.
     */
    public final void startMove() {
        if (selectMode) {
            switch (PageCache.getInstance().getCurrent().getLevel()) {
                case 6:
                    lastCategoryIndex = -1;
                    break;
                case 16:
                    lastCategoryIndex = categoryIndex;
                    break;
            }
            setOperation((MenuItem) null);
        } else {
            selectedItem = getCurrentItem();
            if (selectedItem != null && (selectedItem.align == 3 || selectedItem.align == 1 || selectedItem.align == 2)) {
                switch (PageCache.getInstance().getCurrent().getLevel()) {
                    case 6:
                        lastCategoryIndex = -1;
                        break;
                    case 16:
                        lastCategoryIndex = categoryIndex;
                        break;
                }
                setOperation(selectedItem);
            } else {
                MkBookApp.controller.showDialog("你选择的不是书籍喔，请选择书籍后再进行移动操作！", "", "返回",
                        (byte) 9, (byte) 10, null);
                resetMove();
                return;
            }
        }
    }

}
