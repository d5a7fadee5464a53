package app.reader3;

import app.model.Item;
import app.model.MenuItem;
import app.model.TextNode;
import app.cache.MenuFactory;
import app.cache.MenuNode;
import app.cache.PageCache;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.launch.TextLayout;
import app.reader.ReaderCanvas;
import app.reader.scan.BookScanner;
import app.reader2.BookFile;
import app.reader2.FileLoader;
import app.reader2.LoadCallback;
import app.skin.ImageCallback;
import app.skin.SkinCache;
import store.RecordStore2;

import java.io.IOException;

import midlet.MkBookApp;

/**
 * Reader and library controller. deliver() reacts to loaded files and finished scans by
 * bookFile.kind, and onResult() handles text input according to menuState.
 */
public final class BookReader implements ImageCallback, LoadCallback {

    private ReaderCache readerCache;
    public TextLayout bookPageView;
    private int bookmarkOffset;
    private int pageEndOffset;
    public ItemList bookList;
    private int[] allBookIds;
    private ItemList[] categoryLists;
    private ItemList bookmarks;
    private int[] bookmarkListIds;
    private ItemList[] bookmarkLists;
    private BookFile activeBookFile;
    public boolean isParsing;
    private int lastConsumedSize = -1;
    private ItemList currentPage2;
    private int lastIndex;
    private int cacheKey;
    private int hitCount;
    private boolean cancelSearch;
    private int searchDirection = 1;
    private int batchCount;
    public boolean searchComplete;
    private boolean isDirty;
    private boolean dirty;
    private int[] sizeInfo = new int[3];
    private int bookIndex = -1;
    public byte bookType = -1;
    public String bookName;
    public int focusedIndex;
    private int categoryIndex = -1;
    private boolean waitingForActionResult = false;
    private int bookmarkIndex = -1;
    private ItemList searchResults = new ItemList();
    public ItemList bookmarks2;
    public boolean busy2;
    private byte menuState;
    public boolean selectMode = false;
    public boolean deferredRedraw = false;
    private ItemList selectedItems = new ItemList();

    /**
     * Runs when a load or scan step finishes. isParsing is cleared on every path, including a null
     * bookFile and kinds with no case, so the reader is never left marked as parsing.
     */
    @Override
    public final void deliver(BookFile bookFile) {

        if(bookFile == null){
            isParsing = false;
            return;
        }

        switch(bookFile.kind){

            case 1:
                boolean isValid;
                try {
                    isValid = bookFile.file.fileSize() != 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A size that cannot be read counts as non-empty, so opening goes ahead. Only
                    // a size of exactly 0 stops the load.
                    isValid = true;
                }

                if(!isValid){
                    MkBookApp.controller.showDialog(
                            "该文件为空文件或者已经损坏的，请点击菜单->书籍操作->属性 查看文件大小是否为0！",
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null
                    );

                    // bookType goes back to -1 so no book counts as open after the empty-file
                    // dialog.
                    bookType = -1;
                    isParsing = false;
                    return;
                }

                activeBookFile = bookFile;
                readerCache.trimCache();

                if(readerCache.getFormat() == 1){
                    int chapter  = readerCache.nextIndex(bookType, bookmarkOffset);
                    // Position within the chapter is the remainder of the offset. For example,
                    // with 50 segments per chapter an offset of 130 gives 30.
                    int offsetY = bookmarkOffset % getSegmentCount();
                    openAtPosition(
                            chapter,
                            -1,
                            offsetY,
                            pageEndOffset,
                            0,
                            true
                    );

                } else if(readerCache.getFormat() == 2){
                    // An offset of 0 is raised to 1 because format 2 passes this value as the
                    // first and third arguments of openAtPosition.
                    if(bookmarkOffset == 0){
                        bookmarkOffset = 1;
                    }
                    openAtPosition(bookmarkOffset, -1, bookmarkOffset, pageEndOffset, 0, true);
                }

                isParsing = false;
                break;

            case 2:

                try {
                    isValid = bookFile.file.fileSize() != 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    isValid = true;
                }

                if(!isValid){
                    MkBookApp.controller.showDialog(
                            "该文件为空文件或者已经损坏的，请点击菜单->书籍操作->属性 查看文件大小是否为0！",
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null
                    );

                    bookType = -1;
                    isParsing = false;
                    return;
                }

                activeBookFile = bookFile;
                openPage(
                        readerCache.nextIndex(bookType, bookmarkOffset),
                        0,
                        pageEndOffset,
                        true
                );
                isParsing = false;
                break;

            case 3:
                isParsing = false;
                break;

            case 4:
                MkBookApp.controller.showDialog(
                        "操作失败！在提示“允许应用程序读取用户数据？”时请选择 “是”！",
                        "",
                        "返回",
                        (byte)9,
                        (byte)10,
                        null
                );
                isParsing = false;
                break;

            case 5: // Scan complete

                AppConfig.isBusy = false;

                // After a scan, the busy2 path reloads the current list and then applies the
                // empty-list check. The other path rebuilds the book list and writes bookList,
                // allBookIds and categoryLists through RecordStore2.
                if(busy2){

                    reloadCurrentList(null, 1);

                    MkBookApp.controller.showDialogList(
                            MenuFactory.getInstance()
                                    .buildScanPage("  扫描完毕！"),
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null,
                            null,
                            false
                    );

                    FileLoader.getInstance();
                    int file =
                            BookScanner.getInstance()
                                    .getFileCount();

                    FileLoader.getInstance();
                    int book =
                            BookScanner.getInstance()
                                    .getBookCount();

                    MkBookApp.controller.showScanProgress(
                            "  扫描完毕！",
                            file,
                            book,
                            false
                    );

                    checkListNotEmpty();

                } else {

                    reloadBookList(null, true, 1);

                    MkBookApp.controller.showDialogList(
                            MenuFactory.getInstance()
                                    .buildScanPage("  扫描完毕！"),
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null,
                            null,
                            false
                    );

                    FileLoader.getInstance();
                    int file =
                            BookScanner.getInstance()
                                    .getFileCount();

                    FileLoader.getInstance();
                    int book =
                            BookScanner.getInstance()
                                    .getBookCount();

                    MkBookApp.controller.showScanProgress(
                            "  扫描完毕！",
                            file,
                            book,
                            true
                    );

                    RecordStore2.getInstance();

                    RecordStore2.saveLists(
                            bookList,
                            allBookIds,
                            categoryLists
                    );
                }

                // This cast assumes the app controller is a ReaderCanvas.
                ReaderCanvas controller1
                        = (ReaderCanvas) MkBookApp.controller;

                controller1.dirty = true;

                MkBookApp.controller.setBookBusy(true);

                isParsing = false;
                break;

            case 10:

                boolean isValid2;

                try {
                    isValid2 = bookFile.file.fileSize() != 0;
                } catch (IOException ex) {
                    isValid2 = true;
                }

                if(!isValid2){
                    MkBookApp.controller.showDialog(
                            "该文件为空文件或者已经损坏的，请点击菜单->书籍操作->属性 查看文件大小是否为0！",
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null
                    );

                    bookType = -1;
                    isParsing = false;
                    return;
                }

                activeBookFile = bookFile;

                if(readerCache.isReady(false)){
                    restorePage(
                            readerCache.nextIndex(bookType, bookmarkOffset),
                            0,
                            pageEndOffset,
                            true
                    );
                } else {
                    // If the cache is not ready, no page is restored and the book is marked
                    // closed.
                    bookType = -1;
                }

                isParsing = false;
                break;

            case 11:

                MkBookApp.controller.showDialog(
                        "该书籍源文件已不存在，是否将该书籍的链接删除掉?",
                        "",
                        "返回",
                        (byte)15,
                        (byte)10,
                        null
                );

                isParsing = false;
                break;

            default:
                break;
        }

        isParsing = false;
    }

    @Override
    public final void onResult(int id, String str) {

        switch(menuState){

            /* ================= CREATE BOOK LIST ================= */

            case 1:

                // A new list id is the highest existing id plus one, starting from 0. For example,
                // ids {3, 7, 5} give 8.
                int id2 = 0;

                if(allBookIds != null && categoryLists != null) {

                    for(int i = 0; i < allBookIds.length; ++i) {
                        if(id2 <= allBookIds[i]) {
                            id2 = allBookIds[i];
                        }
                    }

                    ++id2;

                    // ---- BOOK ID ----
                    allBookIds =
                            FileNameUtil.growIntArray(allBookIds, 1);

                    allBookIds[allBookIds.length - 1] = id2;

                    // ---- CATEGORY LIST ----
                    categoryLists =
                            FileNameUtil.growListArray(categoryLists, 1);

                    categoryLists[categoryLists.length - 1] =
                            new ItemList();

                } else {
                    // With no lists yet, both arrays start fresh. The new int[1] holds 0, which
                    // equals id2, so the first list gets id 0 both in the array and in its URL.
                    allBookIds = new int[1];

                    categoryLists = new ItemList[1];
                    categoryLists[0] = new ItemList();
                }

                // The new list goes in at position 0, so the newest list appears first with a
                // count of 0.
                bookList.insert(
                        0,
                        MenuFactory.getInstance().newMenuItem(
                                (byte)4,
                                str,
                                "创建时间：" + FileNameUtil.currentDateText(),
                                "( " + 0 + " )",
                                "lReader://myBListSort?Bid=" + id2
                                        + "?pNum=1",
                                (byte)4,
                                AppConfig.smallFont,
                                (byte)0,
                                0L,
                                null,
                                SkinCache.dirImage,
                                0,
                                true
                        )
                );

                onListsChanged();
                reloadBookList(null, true, 1);
                return;

            /* ================= RENAME BOOK LIST ================= */

            case 2:

                // A rename edits the item selected on the current page in place. The title change
                // reaches storage only through onListsChanged.
                int selectedIndex =
                        PageCache.getInstance().getCurrent().selectedIndex;

                MenuItem renameTarget =
                        (MenuItem)PageCache.getInstance()
                                .getCurrent()
                                .getTags()
                                .get(selectedIndex);

                renameTarget.titleText = str;

                onListsChanged();
                reloadBookList(null, true, 1);
                return;

            case 3:
                applySearchText(str);
                showSearchPage(null, 1);
                return;

            case 4:
                applyInputText(str);
                return;

            case 5:
                // Null or empty input leaves the toolbar field unchanged.
                if(str != null && !str.equals("")) {
                    MkBookApp.controller.toolBar.inputField.value = str;
                    return;
                }
                break;

            default:
                break;
        }

    }

    /**
     * For the levels listed, an empty or null list shows a dialog and returns before select mode
     * is turned on. Other levels skip the check. Levels 16 and 18 index categoryLists and
     * bookmarkLists, so categoryIndex and bookmarkIndex must name an existing slot there.
     */
    private void checkListNotEmpty() {
        switch(PageCache.getInstance().getCurrent().getLevel()) {
            case 6:
                if(this.bookList == null || this.bookList.size() == 0) {
                    MkBookApp.controller.showDialog("我的书库列表为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
                break;
            case 11:
                if(MkBookApp.controller.homeList == null || MkBookApp.controller.homeList.size() == 0) {
                    MkBookApp.controller.showDialog("当前历史记录为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
                break;
            case 12:
                if(this.bookmarks == null || this.bookmarks.size() == 0) {
                    MkBookApp.controller.showDialog("当前书签列表为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
                break;
            case 13:
                if(this.searchResults == null || this.searchResults.size() == 0) {
                    MkBookApp.controller.showDialog("搜索结果列表为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
                break;
            case 16:
                if(this.categoryLists[this.categoryIndex] == null || this.categoryLists[this.categoryIndex].size() == 0) {
                    MkBookApp.controller.showDialog("该分类列表为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
                break;
            case 18:
                if(this.bookmarkLists[this.bookmarkIndex] == null || this.bookmarkLists[this.bookmarkIndex].size() == 0) {
                    MkBookApp.controller.showDialog("当前书签列表为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
        }

        if(this.waitingForActionResult) {
            applyPendingAction();
        }

        this.selectMode = true;
        this.deferredRedraw = true;
    }

    private void toggleSelected() {
        MenuItem menuItem;
        // Items with align 15 can never be selected. The selected flag and selectedItems are kept
        // in step.
        if((menuItem = getCurrentItem()) != null && menuItem.align != 15) {
            if(((MenuItem)menuItem).selected) {
                ((MenuItem)menuItem).selected = false;
                this.selectedItems.remove((Object)menuItem);
                return;
            }

            ((MenuItem)menuItem).selected = true;
            this.selectedItems.add((Object)menuItem);
        }

    }

    /**
     * Appends every item of the current level's list to selectedItems and then sets each item's
     * selected flag.
     */
    private void selectAll() {
        checkListNotEmpty();
        switch(PageCache.getInstance().getCurrent().getLevel()) {
            case 6:
                for(int i = 0; i < this.bookList.size(); ++i) {
                    this.selectedItems.add((Object)this.bookList.get(i));
                }
                break;
            case 11:
                for(int i = 0; i < MkBookApp.controller.homeList.size(); ++i) {
                    this.selectedItems.add((Object)MkBookApp.controller.homeList.get(i));
                }
                break;
            case 12:
                for(int i = 0; i < this.bookmarks.size(); ++i) {
                    this.selectedItems.add((Object)this.bookmarks.get(i));
                }
                break;
            case 13:
                for(int i = 0; i < this.searchResults.size(); ++i) {
                    this.selectedItems.add((Object)this.searchResults.get(i));
                }
                break;
            case 16:
                for(int i = 0; i < this.categoryLists[this.categoryIndex].size(); ++i) {
                    this.selectedItems.add((Object)this.categoryLists[this.categoryIndex].get(i));
                }
                break;
            case 18:
                for(int i = 0; i < this.bookmarkLists[this.bookmarkIndex].size(); ++i) {
                    this.selectedItems.add((Object)this.bookmarkLists[this.bookmarkIndex].get(i));
                }
        }

        if(this.selectedItems != null && this.selectedItems.size() != 0) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
                MenuItem item;
                (item = (MenuItem)this.selectedItems.get(i)).selected = true;
            }
        }

        ((ReaderCanvas)MkBookApp.controller).dirty = true;
        MkBookApp.controller.setBookBusy(true);
    }

    /**
     * deselectAll must run before clear, because it walks selectedItems to reset each flag.
     * Clearing first would leave the items marked selected.
     */
    public final void clearSelection() {
        this.selectMode = false;
        this.deselectAll();
        this.selectedItems.clear();
        MkBookApp.controller.updateControlState();
    }

    private void deselectAll() {
        this.deferredRedraw = false;

        for(int i = 0; i < this.selectedItems.size(); ++i) {
            MenuItem item;
            (item = (MenuItem)this.selectedItems.get(i)).selected = false;
        }
    }

    static ItemList getItemList(BookReader bookReader) {
        return bookReader.currentPage2;
    }

    static int getSearchPosition(BookReader bookReader) {
        return bookReader.lastIndex;
    }

    /**
     * Scans chapters from page onward for every keyword in q. Each hit adds a position to matches
     * and an excerpt to keywords. cancelSearch stays true while the search runs, and the catch
     * still lets the reset at the end happen after an exception.
     */
    static void runSearch(BookReader bookReader, String[] q, ItemList matches, ItemList keywords, int page){

        try {

            bookReader.cancelSearch = true;
            bookReader.lastIndex = page;
            MenuNode item = new MenuNode();
            item.setBusy(true);
            item.setLevel((byte)8);
            item.setTitle("搜索");
            item.setSubtitle("");
            item.setUrl("lReader://search");
            item.setKind((byte)100);

            ItemList itemList = new ItemList(1);
            itemList.add(MenuFactory.getInstance().newTextNode("", (byte)1));

            int i = page;

            while(i < bookReader.readerCache.countChapters(bookReader.bookType)){

                // Chapters are passed 1-based, while i counts from 0.
                String[] text = bookReader.readerCache.loadSegments(
                        bookReader.bookType,
                        i + 1,
                        true
                );

                int index = 0;

                for(int lineIndex = 0; lineIndex < text.length; ++lineIndex){

                    for(int keywordIndex = 0; keywordIndex < q.length; ++keywordIndex){

                        while(index != -1 && index < text[lineIndex].length()){

                            if(bookReader.isDirty){
                                // Returning here skips the cancelSearch reset at the end.
                                return;
                            }

                            int match = text[lineIndex].indexOf(q[keywordIndex], index);

                            if(match != -1){

                                ++bookReader.hitCount;

                                int[] hitInfo = new int[5];
                                // This is the global line number. For example, with 50 segments
                                // per chapter, chapter 2 line 7 gives 107. Only the first two of
                                // the five slots are filled here.
                                hitInfo[0] = i * bookReader.getSegmentCount() + lineIndex;
                                hitInfo[1] = match;

                                matches.add(hitInfo);

                                // Excerpt centred on the hit, clamped to the line
                                int snippetStart = match - (AppConfig.itemCount * AppConfig.menuIndex) / 2;

                                if(snippetStart < 0){
                                    snippetStart = 0;
                                }

                                int snippetEnd = snippetStart + AppConfig.itemCount * AppConfig.menuIndex;

                                if(snippetEnd >= text[lineIndex].length()){
                                    snippetEnd = text[lineIndex].length() - 1;
                                }

                                keywords.add(text[lineIndex].substring(snippetStart, snippetEnd));

                                // The page refreshes only on the first excerpt, so results show as
                                // soon as one exists.
                                if(keywords.size() == 1){

                                    bookReader.cacheKey = 0;
                                    bookReader.refreshPage();
                                }

                                // The scan restarts after the whole keyword, so matches never
                                // overlap. For example, "aa" in "aaaa" counts 2.
                                index = match + q[keywordIndex].length();

                            } else {
                                index = -1;
                            }
                        }

                        // The position resets for each keyword, so every keyword scans the whole
                        // line.
                        index = 0;
                    }
                }

                // lastIndex moves one chapter at a time, so a later call started from
                // getSearchPosition resumes at the next unscanned chapter.
                ++bookReader.lastIndex;

                // Only after the last chapter is searchComplete set and the total hitCount
                // reported.
                if(bookReader.lastIndex >= bookReader.readerCache.countChapters(bookReader.bookType)){

                    bookReader.searchComplete = true;

                    MkBookApp.controller.showDialog(
                            "已经搜索完毕了！共发现" + bookReader.hitCount + "结果！",
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null
                    );

                    MenuNode current = PageCache.getInstance().getCurrent();

                    for(int tagIndex = 0; tagIndex < current.getTags().size(); ++tagIndex){

                        Item item2 = (Item)current.getTags().get(tagIndex);

                        if(item2.kind == 1){
                            TextNode item3 = (TextNode)item2;

                            if (item3.text.equals("请稍候，正在搜索...")){

                                item3.text = "该书籍中没有搜索到该关键字！";
                                // The replacement text is centred. For example, with touchY 240
                                // and a text width of 100, the offset is 70.
                                item3.offsetX =
                                        (AppConfig.touchY
                                                - AppConfig.currentFont.stringWidth(
                                                item3.text
                                        )) / 2;
                            }
                        }
                    }
                }

                // Once 20 or more excerpts are collected, the batch is saved and the loop stops.
                // This check runs after lastIndex has already moved past the current chapter.
                if (keywords != null && keywords.size() >= 20){
                    ++bookReader.batchCount;
                    RecordStore2.getInstance();
                    RecordStore2.saveHits(
                            bookReader.searchDirection,
                            matches,
                            keywords
                    );
                    break;
                }

                ++i;

            }

        } catch (Exception ex) {}

        bookReader.cancelSearch = false;
    }


}
