package reader;

import app.cache.MenuFactory;
import app.cache.MenuNode;
import app.cache.PageCache;
import app.model.Item;
import app.model.MenuItem;
import app.page.model.MenuObject;
import app.model.TextBuffer;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.launch.TextLayout;
import app.reader2.FileLoader;
import app.reader2.LoadCallback;
import app.reader2.LoadRequest;
import app.reader2.RequestDispatcher;
import midlet.MkBookApp;
import app.util.ScreenSwitcher;
import app.reader.ReaderCanvas;
import app.skin.ImageCallback;
import app.skin.InputForm;
import app.skin.SkinCache;
import app.ui.timebar.TimeProgressBar;

public final class BookReader implements ImageCallback, LoadCallback {
    private static BookReader instance;
    private ReaderCache book2;
    private RequestFactory pageState;
    public MenuNode book;
    public TextLayout bookPageView;
    private int bookId;
    private int pageSize;
    private int chapterIndex;
    public ItemList bookList;
    private int[] bookIds;
    private ItemList[] categoryLists;
    private ItemList bookmarks;
    private int[] savedOffsets;
    private ItemList[] bookmarkLists;
    public TimeProgressBar progressBar;
    private int pendingChapter = -1;
    public int pageIndex;
    public ItemList currentItem;
    private int batchCount;
    private String[] searchTerms;
    private int bookIndex = -1;
    private int categoryIndex = -1;
    private int bookmarkIndex = -1;
    public int currentPage2 = 1;
    public int totalPages = 1;
    private Item[] pageLinks = new Item[2];
    private ItemList searchResults = new ItemList();
    public ItemList bookmarks2;
    private byte lastFindMode;
    private ItemList scanTarget;
    public boolean busy2;
    private ItemList menuItems = new ItemList();
    private byte menuState;
    public boolean selectMode = false;
    private ItemList selectedItems = new ItemList();

    private void confirmDeleteBookmark() {
        // In select mode the whole marked set is confirmed at once, and an empty set shows a
        // dialog instead.
        if (selectMode) {
            if (this.selectedItems == null || this.selectedItems.size() == 0) {
                MkBookApp.canvas.showDialog("您还没有选择要删除的书签！", "", "返回", (byte) 9, (byte) 10, null);
                return;
            } else {
                showMessage("确定要删除标记过的书签吗？", 119, 10);
                return;
            }
        }
        MenuItem currentMenuItem = getCurrentItem();
        // A null current item or an item with align 15 is refused with a dialog.
        if (currentMenuItem == null || currentMenuItem.align == 15) {
            MkBookApp.canvas.showDialog("你选择的不是书签喔，请选择书签再进行删除操作！", "", "返回", (byte) 9, (byte) 10, null);
        } else {
            showMessage(new StringBuffer().append("确定要删除《").append(currentMenuItem.titleText).append("》这本书的书签吗？").toString(), 119, 10);
        }
    }

    public final void deleteSelected() {
        int idStart;
        if (!this.selectMode) {
            MenuItem item = getCurrentItem();
            switch (PageCache.getInstance().getCurrent().getLevel()) {
                case 12:
                    // the bookmark id sits between "?MId=" and an optional "?pNum"
                    if (item.extra.indexOf("?pNum") != -1) {
                        idStart = Integer.parseInt(item.extra.substring(item.extra.indexOf("?MId") + 5, item.extra.indexOf("?pNum")));
                    } else {
                        idStart = Integer.parseInt(item.extra.substring(item.extra.indexOf("?MId") + 5));
                    }
                    // Every savedOffsets entry equal to the id takes the item into bookmarks and
                    // saves that list with appendNode. The matching entries of savedOffsets and
                    // bookmarkLists are passed to removeAt at the same index.
                    for (int i = 0; i < this.savedOffsets.length; i++) {
                        if (this.savedOffsets[i] == idStart) {
                            this.bookmarks.add(item);
                            appendNode(this.bookmarks);
                            FileNameUtil.removeAt(this.savedOffsets, i);
                            FileNameUtil.removeAt(this.bookmarkLists, i);
                        }
                    }
                    loadBookmarks();
                    openBookmarks(null, this.currentPage2);
                    return;
                case 18:
                    // At level 18 the item goes into the open directory's list, and that
                    // directory's count label is refreshed before saving.
                    this.bookmarkLists[this.bookmarkIndex].add(item);
                    refreshSelectedLabel();
                    appendNode(this.bookmarkLists[this.bookmarkIndex]);
                    loadBookmarks();
                    openBookmarkDir(null, this.currentPage2);
                    return;
                default:
                    return;
            }
        }
        switch (PageCache.getInstance().getCurrent().getLevel()) {
            case 12:
                for (int i2 = 0; i2 < this.selectedItems.size(); i2++) {
                    this.bookmarks.add(this.selectedItems.get(i2));
                    FileNameUtil.removeAt(this.savedOffsets, i2);
                    FileNameUtil.removeAt(this.bookmarkLists, i2);
                    appendNode(this.bookmarks);
                }
                loadBookmarks();
                openBookmarks(null, this.currentPage2);
                clearSelection();
                return;
            case 18:
                for (int i3 = 0; i3 < this.selectedItems.size(); i3++) {
                    this.bookmarkLists[this.bookmarkIndex].add(this.selectedItems.get(i3));
                    refreshSelectedLabel();
                    appendNode(this.bookmarkLists[this.bookmarkIndex]);
                }
                loadBookmarks();
                openBookmarkDir(null, this.currentPage2);
                clearSelection();
                return;
            default:
                return;
        }
    }

    private void refreshSelectedLabel() {
        for (int i = 0; i < this.bookmarks.size(); i++) {
            MenuItem menuItem = (MenuItem) this.bookmarks.get(i);
            String url = menuItem.extra;
            // Only align-4 entries carry a directory id in extra. The first one matching
            // savedOffsets[bookmarkIndex] gets a footer such as "( 3 )", and the loop stops there.
            if (menuItem.align == 4) {
                int idStart;
                if (url.indexOf("?pNum") != -1) {
                    idStart = Integer.parseInt(url.substring(url.indexOf("?MId") + 5, url.indexOf("?pNum")));
                } else {
                    idStart = Integer.parseInt(url.substring(url.indexOf("?MId") + 5));
                }
                if (this.savedOffsets[this.bookmarkIndex] == idStart) {
                    menuItem.footer = new StringBuffer().append("( ").append(this.bookmarkLists[this.bookmarkIndex].size()).append(" )").toString();
                    return;
                }
            }
        }
    }

    public final void clearBookmarks() {
        switch (PageCache.getInstance().getCurrent().getLevel()) {
            // Level 12 drops every bookmark and nulls both index arrays. Level 18 empties only the
            // open directory and updates its count. Other levels change nothing but the selection.
            case 12:
                this.bookmarks.clear();
                this.savedOffsets = null;
                this.bookmarkLists = null;
                loadBookmarks();
                openBookmarks(null, this.currentPage2);
                break;
            case 18:
                this.bookmarkLists[this.bookmarkIndex].clear();
                refreshSelectedLabel();
                loadBookmarks();
                openBookmarkDir(null, this.currentPage2);
                break;
        }
        if (this.selectMode) {
            clearSelection();
        }
    }

    private void showList(ItemList itemList2, String url, String title, String footer, byte level, boolean keepState, int pageNum) {
        if (itemList2 != null) {
            // AppConfig.fenlie must be nonzero here. With lineSpacing 10, 20 items give 2
            // pages and 25 items give 3. An empty list falls to the else branch and gets 1 page.
            if (itemList2.size() % AppConfig.fenlie == 0 && itemList2.size() != 0) {
                this.totalPages = itemList2.size() / AppConfig.fenlie;
                if (this.totalPages < 1) {
                    this.totalPages = 1;
                }
            } else {
                this.totalPages = (itemList2.size() / AppConfig.fenlie) + 1;
            }
        }
        if (itemList2 == null || itemList2.size() == 0) {
            // The url must contain "?pNum". Everything before it is the base url, and without it
            // substring(0, -1) throws.
            showBook(MenuFactory.getInstance().buildBookPage(itemList2, 1, url.substring(0, url.indexOf("?pNum")), title, footer, level, 1), keepState, 0, 0, false);
            this.currentPage2 = 1;
            this.totalPages = 1;
            updatePageLinks(url.substring(0, url.indexOf("?pNum")));
            if (MkBookApp.canvas.toolBar.subPanel != null) {
                MkBookApp.canvas.toolBar.subPanel.setShown(true);
                return;
            }
            return;
        }
        if (url.indexOf("pNum=") != -1) {
            String pNum;
            if (url.indexOf("&dir=") != -1) {
                pNum = url.substring(url.indexOf("pNum") + 5, url.indexOf("&dir="));
            } else {
                pNum = url.substring(url.indexOf("pNum") + 5);
            }
            if (pNum != null) {
                pageNum = Integer.parseInt(pNum);
            }
            // An out-of-range page shows a dialog and leaves the current page and currentPage2
            // unchanged. The sub panel and onEnterBook below still run.
            if (pageNum > this.totalPages) {
                MkBookApp.canvas.showDialog(new StringBuffer().append("输入页码数大于总页数，请输入小于").append(this.totalPages).append("的页码数！").toString(), "", "返回", (byte) 91, (byte) 10, null);
            } else if (pageNum <= 0) {
                MkBookApp.canvas.showDialog("输入页码数小于1，请输入大于1的页码数！", "", "返回", (byte) 91, (byte) 10, null);
            } else {
                showBook(MenuFactory.getInstance().buildBookPage(itemList2, pageNum, url.substring(0, url.indexOf("?pNum")), title, "", level, totalPages), keepState, 0, 0, false);
                this.currentPage2 = pageNum;
                updatePageLinks(url.substring(0, url.indexOf("?pNum")));
            }
        }
        if (MkBookApp.canvas.toolBar.subPanel != null) {
            MkBookApp.canvas.toolBar.subPanel.setShown(true);
        }
        MkBookApp.canvas.onEnterBook(true);
    }

    private void updatePageLinks(String baseUrl) {
        if (this.currentPage2 < this.totalPages) {
            Item[] itemArr = this.pageLinks;
            MenuFactory.getInstance();
            itemArr[0] = MenuFactory.newLinkedText("下一页", new StringBuffer().append(baseUrl).append("?pNum=").append(this.currentPage2 + 1).toString(), (byte) 1);
        } else {
            Item[] itemArr2 = this.pageLinks;
            MenuFactory.getInstance();
            itemArr2[0] = MenuFactory.newLinkedText("下一页", new StringBuffer().append(baseUrl).append("?pNum=").append(this.totalPages).toString(), (byte) 1);
        }
        // The previous link is only replaced when there is a previous page. handleKeyNavigate also
        // checks currentPage2 before following either link.
        if (this.currentPage2 > 1) {
            Item[] itemArr3 = this.pageLinks;
            MenuFactory.getInstance();
            itemArr3[1] = MenuFactory.newLinkedText("上一页", new StringBuffer().append(baseUrl).append("?pNum=").append(this.currentPage2 - 1).toString(), (byte) 1);
        }
    }

    public final void promptPageNumber() {
        // menuState 5 is set before the form opens. promptSearchKeyword sets 4.
        this.menuState = 5;
        ScreenSwitcher.show(new InputForm("请输入页码：", "", MkBookApp.canvas, null, 3, 10, this, null));
    }

    public final void handleKeyNavigate(int i) {
        switch (i) {
            // Key code 2 follows the previous-page link and key code 5 follows the next-page link.
            case 2:
                if (this.currentPage2 != 1 && this.pageLinks[1] != null) {
                    handleCommand(this.pageLinks[1]);
                    return;
                }
                return;
            case 5:
                if (this.currentPage2 != this.totalPages && this.pageLinks[0] != null) {
                    handleCommand(this.pageLinks[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void showMessage(String message, int align, int footerAlign) {
        MkBookApp.canvas.showDialog(message, "确定", "取消", (byte) align, (byte) footerAlign, null);
    }

    private void filterBooks(String keyword) {
        // Empty input is rejected before any search.
        if (keyword == null || keyword.equals("")) {
            MkBookApp.canvas.showDialog("输入不能为空！", "", "返回", (byte) 9, (byte) 13, null);
            return;
        }
        new MenuItem();
        // A selected category limits the search to that category. Matching is a case-sensitive
        // substring test, and align-4 entries are skipped.
        if (this.categoryIndex != -1) {
            for (int i = 0; i < this.categoryLists[this.categoryIndex].size(); i++) {
                MenuItem item3 = (MenuItem) this.categoryLists[this.categoryIndex].get(i);
                if (item3.align != 4 && item3.titleText.indexOf(keyword) != -1) {
                    // Matches are appended to searchResults, and this method does not clear it
                    // first.
                    this.searchResults.append(item3);
                }
            }
            return;
        }
        for (int i2 = 0; i2 < this.bookList.size(); i2++) {
            MenuItem item4 = (MenuItem) this.bookList.get(i2);
            if (item4.align != 4 && item4.titleText.indexOf(keyword) != -1) {
                this.searchResults.append(item4);
            }
        }
    }

    private void showSearchResults(String url, int page) {
        // A null url defaults to the local search url for the given page.
        if (url == null) {
            url = new StringBuffer().append("local://searchBook?pNum=").append(page).toString();
        }
        showList(this.searchResults, url, "搜索结果", "搜索结果为空!", (byte) 13, true, page);
    }

    public final void showJumpProgress() {
        String append;
        int i = this.progressBar.percent;
        ReaderCanvas readerCanvas = MkBookApp.canvas;
        MenuFactory.getInstance();
        // pad to four digits and show the last two as decimals
        int length = (append = new StringBuffer().append("").append(i).toString()).length();
        for (int i3 = 0; i3 < 4 - length; i3++) {
            append = new StringBuffer().append("0").append(append).toString();
        }
        String add = new StringBuffer().append(append.substring(0, append.length() - 2)).append(".").append(append.substring(append.length() - 2)).toString();
        ItemList dialogItems = new ItemList();
        dialogItems.append(MenuFactory.newTextNode(" 输入跳转百分比:", (byte) 1));
        dialogItems.append(MenuFactory.newControlItem((byte) 1, (byte) 1));
        dialogItems.append(MenuFactory.newLinkItem("pro", add, null, (byte) 1, (byte) 1, -1, (byte) 2));
        dialogItems.append(MenuFactory.newControlItem((byte) 2, (byte) 2));
        dialogItems.append(MenuFactory.newControlItem((byte) 3, (byte) 2));
        dialogItems.append(MenuFactory.newTextNode(" 进度条:", (byte) 1));
        MenuObject menuObj = new MenuObject();
        menuObj.align = i;
        menuObj.titleText = AppConfig.touchY / 2;
        menuObj.url = AppConfig.currentFontHeight;
        dialogItems.append(menuObj);
        readerCanvas.showDialogList(dialogItems, "确定", "取消", (byte) 118, (byte) 10, null, null, false);
    }

    public final void promptSearchKeyword() {
        this.menuState = 4;
        ScreenSwitcher.show(new InputForm("请输入要搜索的关键字！", "", MkBookApp.canvas, null, 1, 7, this, null));
    }

    private void openPath(String startPath, byte fileType) {
        if (this.selectMode) {
            clearSelection();
        }
        if (this.bookmarks2 == null) {
            this.bookmarks2 = new ItemList(5, 1);
        }
        this.lastFindMode = fileType;
        if (startPath != null && startPath.equals("file:///")) {
            startPath = null;
        }
        this.scanTarget = new ItemList(5, 1);
        FileLoader.getInstance().load(new LoadRequest(this.lastFindMode, startPath, 0L, this.scanTarget, this));
        MenuFactory.getInstance();
        ItemList files = this.scanTarget;
        MenuNode page = new MenuNode();
        page.setBusy(true);
        page.setLevel((byte) 21);
        page.setTitle("扫描书籍");
        page.setSubtitle("");
        page.setUrl("lReader://selfFind");
        ItemList album = new ItemList();
        if (startPath == null) {
            album.append(MenuFactory.newTextNode("我的手机", (byte) 1));
        } else if (!startPath.startsWith("file:///")) {
            album.append(MenuFactory.newTextNode(startPath, (byte) 1));
        } else {
            album.append(MenuFactory.newTextNode(startPath.substring(8), (byte) 1));
        }
        album.append(MenuFactory.newControlItem((byte) 1, (byte) 1));
        album.append(MenuFactory.newImageEntry("分隔线", null, "", (byte) 1, SkinCache.dividerImage));
        album.append(MenuFactory.newControlItem((byte) 1, (byte) 1));
        album.append(MenuFactory.newControlItem((byte) 9, (byte) 1));
        if (startPath != null) {
            // step back to the previous '/' to get the parent folder
            int length = startPath.length();
            while (startPath.charAt(length - 2) != '/') {
                length--;
            }
            String parentPath = startPath.substring(0, length - 1);
            album.append(MenuFactory.newMenuItem((byte) 15, "    返回上一级", null, null, new StringBuffer().append("lReader://sFind?dir=").append(parentPath).toString(), (byte) 1, AppConfig.smallFont, (byte) 0, 0L, null, SkinCache.backLinkImage, 0, true));
        }
        // This lists whatever scanTarget holds when the page is built.
        if (files.size() == 0) {
            album.append(MenuFactory.newControlItem((byte) 1, (byte) 4));
            album.append(MenuFactory.newTextNode("文件夹是空的！", (byte) 2));
        } else {
            for (int i2 = 0; i2 < files.size(); i2++) {
                album.append((MenuItem) files.get(i2));
                album.append(MenuFactory.newControlItem((byte) 9, (byte) 1));
            }
        }
        album.append(MenuFactory.newControlItem((byte) 1, (byte) 2));
        page.addChild(album);
        MkBookApp.canvas.getScanner().busy = true;
        showBook(page, true, 0, 0, false);
        MkBookApp.canvas.bookView.setEnabled(true);
    }

    public final void startShareMode() {
        busy2 = true;
        bookIndex = PageCache.getInstance().getCurrent().getLevel();
        // AppConfig.fenlie is global. At 1000, up to 1000 files fit on one page. This method
        // does not restore the old value.
        AppConfig.fenlie = 1000;
        // busy2 must be set before scanFiles so that the scan fills menuItems instead of bookList.
        showShareList(null, 1);
        MkBookApp.canvas.toolBar.setMode((byte) 1);
        scanFiles((byte) 10, null);
    }

    public final void showShareList(String url, int page) {
        // The share list always opens at page 1, whatever page is passed.
        String shareUrl = new StringBuffer().append("lReader://blueToothshar?pNum=").append(1).toString();
        new MenuItem();
        String tmp = "";
        if (this.menuItems != null && this.menuItems.size() != 0) {
            for (int i = 0; i < this.menuItems.size(); i++) {
                MenuItem item2 = (MenuItem) this.menuItems.get(i);
                // lower-cased file name without its four-character extension
                for (int j = 0; j < item2.titleText.length() - 4; j++) {
                    tmp = new StringBuffer().append(tmp).append(Character.toLowerCase(item2.titleText.charAt(j))).toString();
                }
                // Only files whose lower-cased name contains "ggbook" are kept. i-- makes the
                // element shifted into slot i get checked next.
                if (tmp.indexOf("ggbook") == -1) {
                    this.menuItems.remove(i);
                    i--;
                }
                tmp = "";
            }
        }
        if (this.menuItems == null || this.menuItems.size() == 0) {
            showList(this.menuItems, shareUrl, "安装文件列表", "当前列表为空！", (byte) 22, true, 1);
        } else {
            showList(this.menuItems, shareUrl, "安装文件列表", "  ", (byte) 22, true, 1);
        }
    }

    private void scanFiles(byte level, String url) {
        AppConfig.isBusy = true;
        if (this.selectMode) {
            clearSelection();
        }
        MkBookApp.canvas.showDialogList(MenuFactory.getInstance().ScanPage("  正在扫描文件..."), "", "取消", (byte) 9, (byte) 4, null, null, false);
        // busy2 picks the list the scan fills. That same list is added as a child of the current
        // page.
        if (!busy2) {
            RequestDispatcher.getInstance().enqueue(new LoadRequest(level, null, 0L, this.bookList, this));
            PageCache.getInstance().getCurrent().addChild(this.bookList);
        } else {
            RequestDispatcher.getInstance().enqueue(new LoadRequest(level, null, 0L, this.menuItems, this));
            PageCache.getInstance().getCurrent().addChild(this.menuItems);
        }
    }

    private void showBook(MenuNode menuNode, boolean shouldRender, int pageIndex, int scrollPos, boolean isRefresh) {
        // The history is cleared before the push, so back navigation cannot reach pages shown
        // earlier.
        PageCache.getInstance().getHistory().clear();
        PageCache.getInstance().setEnabled(false);
        PageCache.getInstance().pushHistory(menuNode, true);
        if (shouldRender) {
            // pageIndex is recorded in pendingChapter either way. A refresh passes bookPageView to
            // renderPage, while a fresh render passes null.
            if (isRefresh) {
                this.pendingChapter = pageIndex;
                MkBookApp.canvas.renderPage(pageIndex, scrollPos, false, true, this.bookPageView);
            } else {
                this.pendingChapter = pageIndex;
                MkBookApp.canvas.renderPage(pageIndex, scrollPos, false, true, null);
            }
        } else {
            // When not rendering, the node only becomes the current page and the info and controls
            // are updated.
            PageCache.getInstance().setCurrent(menuNode);
            MkBookApp.canvas.refreshInfo();
            MkBookApp.canvas.updateControlState();
        }
        MkBookApp.canvas.toolBar.setVisible(true);
        if (!AppConfig.isBusy) {
            MkBookApp.canvas.closePopupIfOpen();
        }
        // The sub panel stays open on levels 6, 16, 12, 18, 11, 9 and 13. On any other level it is
        // hidden and menu entry 1 is selected.
        if (PageCache.getInstance().getCurrent().getLevel() != 6 && PageCache.getInstance().getCurrent().getLevel() != 16 && PageCache.getInstance().getCurrent().getLevel() != 12 && PageCache.getInstance().getCurrent().getLevel() != 18 && PageCache.getInstance().getCurrent().getLevel() != 11 && PageCache.getInstance().getCurrent().getLevel() != 9 && PageCache.getInstance().getCurrent().getLevel() != 13 && MkBookApp.canvas.toolBar.subPanel != null && MkBookApp.canvas.toolBar.subPanel.isShown()) {
            MkBookApp.canvas.toolBar.subPanel.setShown(false);
            MkBookApp.canvas.getMenuView().setSelected(1);
        }
        // The progress bar stays enabled only on level 7.
        if (PageCache.getInstance().getCurrent().getLevel() != 7 && this.progressBar != null && this.progressBar.isEnabled()) {
            this.progressBar.setEnabled(false);
        }
    }

    private boolean hasNextPage(int pageNum) {
        TextBuffer buf;
        // This returns true only when the next tag exists and its text is null or empty.
        if (pageNum + 1 < this.book.getTags().size() && ((buf = (TextBuffer) this.book.getTags().get(pageNum + 1)).text == null || buf.text.equals(""))) {
            return true;
        }
        return false;
    }

    private boolean hasPreviousPage(int pageNum) {
        TextBuffer buf;
        // This returns true only when the previous tag exists and its text is null or empty.
        if (pageNum > 0 && ((buf = (TextBuffer) this.book.getTags().get(pageNum - 1)).text == null || buf.text.equals(""))) {
            return true;
        }
        return false;
    }
}
