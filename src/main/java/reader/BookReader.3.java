package reader;

import app.reader2.BookFile;
import app.reader2.LoadCallback;
import app.reader.scan.BookScanner;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.model.Item;
import app.model.MenuItem;
import app.model.TextBuffer;
import app.cache.MenuFactory;
import app.cache.MenuNode;
import app.cache.PageCache;
import app.launch.TextLayout;
import app.reader.ReaderCanvas;
import app.skin.ImageCallback;
import app.skin.InputForm;
import app.skin.SkinCache;
import app.ui.timebar.TimeProgressBar;
import app.util.ScreenSwitcher;
import javax.microedition.lcdui.Image;

import midlet.MkBookApp;

public final class BookReader implements ImageCallback, LoadCallback {

    // 单例实例
    private static BookReader instance;

    private ReaderCache cache;

    public MenuNode book;
    public TextLayout bookPageView;
    private int menuIndex;
    private int chapterIndex;
    public ItemList bookList;
    private ItemList[] categoryLists;
    private ItemList bookmarks;

    public TimeProgressBar progressBar;

    private BookFile bookFile;
    public boolean loading;
    private boolean chapterLoaded;
    private int[] chapterPos;
    /**
     * -1 means no reading start is pending.
     */
    private int pendingChapter = -1;
    public int pageIndex;
    private boolean hasImage;
    private ItemList currentPage;
    public ItemList currentItem;
    private int cacheKey;
    private int hitCount;
    private int copyCount;
    private String[] searchTerms;
    private boolean isDirty;
    /**
     * -1 means no book is open.
     */
    public byte bookType = -1;
    public Image background;
    public String title;
    public int imagePage;
    /**
     * -1 means no category is selected.
     */
    private int categoryIndex = -1;
    public int listDepth = 1;

    private ItemList searchResults = new ItemList();
    public ItemList markList;

    private byte menuState;
    public boolean selectMode = false;
    private ItemList selectedItems = new ItemList();

    // Lays out the current hit's paragraph and places the highlight marker on it.
    private void refreshPage() {
        // The current page's tag list is reused to hold only the hit's paragraph, so it is laid
        // out on its own.
        PageCache.getInstance().getCurrent().getTags().clear();
        ItemList tags = PageCache.getInstance().getCurrent().getTags();
        MenuFactory.getInstance();
        TextBuffer node = MenuFactory.newTextItem("", "");
        node.text = (String) currentItem.get(cacheKey);
        int[] params = (int[]) currentPage.get(cacheKey);
        tags.clear();
        tags.add(node);
        PageCache.getInstance().getCurrent().setTags(tags);
        
        MkBookApp.controller.textRenderer.layoutText(
                tags, 0, 0, AppConfig.touchY, AppConfig.touchX,
                AppConfig.font, AppConfig.currentFontWidth, AppConfig.currentFontHeight,
                AppConfig.fenlie, AppConfig.sortMode, AppConfig.menuIndex,
                AppConfig.itemCount, 0, 0, PageCache.getInstance().getCurrent(),
                false, true, false);
        
        // Hit offset params[1] minus half a screen of characters. Example: 10 lines of 20 chars
        // gives a half of 100, so a hit at 250 gives 150 and the hit is placed mid-screen; a hit
        // at 40 gives -60 and the hit keeps its own position from the paragraph start.
        int startIndex = params[1] - AppConfig.itemCount * AppConfig.menuIndex / 2;
        
        if (startIndex >= 0) {
            for (int i = 0; i < node.ranges.length; i++) {
                if (node.ranges[i][0] > AppConfig.itemCount * AppConfig.menuIndex / 2) {
                    params[2] = i - 1;
                    break;
                }
            }
            // Column of the screen midpoint within line params[2]. If the midpoint falls on the
            // last line, the loop never breaks and params[2] keeps its old value.
            params[3] = AppConfig.itemCount * AppConfig.menuIndex / 2 - node.ranges[params[2]][0];
        } else {
            for (int i = 0; i < node.ranges.length; i++) {
                if (node.ranges[i][0] > params[1]) {
                    params[2] = i - 1;
                    break;
                }
            }
            // Equals params[1] minus the line start, because half-screen plus startIndex is
            // params[1]. Example: 100 + (-60) = 40.
            params[3] = AppConfig.itemCount * AppConfig.menuIndex / 2 + startIndex - node.ranges[params[2]][0];
        }
        
        // params holds the paragraph index, hit offset, line, column and this located position, in
        // that order.
        params[4] = cache.locateIndex(bookType, params[1], params[0]);
        currentPage.set(cacheKey, params);
        
        String line = node.text.substring(node.ranges[params[2]][0], node.ranges[params[2]][1]);
        int width = AppConfig.font.stringWidth(line.substring(0, params[3]));
        
        // If the search term would run past the right edge, scroll is derived from the width left,
        // in character cells. Otherwise the marker is not scrolled.
        if (width + AppConfig.font.stringWidth(searchTerms[0]) > AppConfig.touchY) {
            MkBookApp.controller.getReaderScreen().marker.scroll = (AppConfig.touchY - width) / AppConfig.currentFontWidth;
        } else {
            MkBookApp.controller.getReaderScreen().marker.scroll = 0;
        }
        // Marker y is the line index times the line pitch.
        int y = (AppConfig.currentFontHeight + AppConfig.fenlie) * params[2];
        
        MkBookApp.controller.getReaderScreen().marker.text = searchTerms[0];
        // A dirty state shows the marker position without the term.
        if (isDirty) {
            MkBookApp.controller.getReaderScreen().marker.text = null;
        }
        MkBookApp.controller.getReaderScreen().marker.x = width + 8;
        MkBookApp.controller.getReaderScreen().marker.y = y;
        
        new StringBuffer().append(copyCount + 1).append("/").append(hitCount).toString();
    }

    private void showItems(int startIndex, int parentIndex, int scrollOffset, int scrollIndex, int itemCount, boolean isForward) {
        // Format 1 is paged text and format 2 is pictures. parentIndex -1 loads segments of kind 2
        // instead of pages under a parent.
        if (cache.getFormat() == 1) {
            String[] items = null;
            if (parentIndex != -1) {
                items = cache.loadPages(parentIndex, startIndex);
            } else {
                items = cache.loadSegments((byte) 2, startIndex, true);
            }
            setPageContent(startIndex, scrollOffset, scrollIndex, itemCount, isForward, cache.getNames()[0], items);
            
        } else if (cache.getFormat() == 2) {
            Image image = cache.getImage(startIndex);
            // A missing image means the end was passed. The alert is shown, hasImage is cleared
            // and the current image and page are kept.
            if (image == null) {
                MkBookApp.controller.showAlert("已经到达最后一页了！", "", "返回", (byte) 9, (byte) 10, null);
                hasImage = false;
                return;
            }
            hasImage = true;
            background = image;
            title = cache.getNames()[0];
            imagePage = startIndex;
            showCartoon(image, cache.getNames()[0], startIndex);
        }
        MkBookApp.controller.screen.setRepaint(true);
    }

    private void openPage(int chapterIndex, int parentIndex, int scrollOffset, boolean isForward) {
        // Failures while opening a chapter are printed and the screen is left as it was.
        try {
            String[] content = cache.getChapterLines(chapterIndex);
            setPageContent(chapterIndex, parentIndex, scrollOffset, 0, isForward, cache.getTitle(), content);
            MkBookApp.controller.screen.setRepaint(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleUrl(Item item, String url, byte type) {
        // URLs are routed by substring, and the first match wins, so the order of these tests
        // decides a URL that holds several keys.
        if (url.indexOf("opFile") != -1) {
            openEntry((MenuItem) item, url, type);
            
        } else if (url.indexOf("fRead") != -1) {
            if (url.indexOf("cId=") != -1) {
                // A chapter jump is ignored while a reading start is still pending.
                if (pendingChapter != -1) {
                    return;
                }
                chapterIndex = Integer.parseInt(FileNameUtil.getParam(url, "cId"));
                // cId -1 opens the first chapter.
                if (chapterIndex == -1) {
                    chapterIndex = 0;
                }
                // chapterPos holds page, paragraph slot and character offset, in the order
                // layoutPage and setPageContent use them.
                chapterPos = cache.getIndices(bookType, chapterIndex);
                chapterLoaded = true;
                
                if (book != null) {
                    resumeView();
                    book.resetLayout();
                    book.refreshChildren(false);
                }
                
                // Text nodes (type 9) are emptied and their line ranges dropped so the old
                // chapter's paragraphs are not shown or reused with stale layout.
                for (int i = 0; i < book.getTags().size(); i++) {
                    Item node = (Item) book.getTags().get(i);
                    if (node.type == 9 && ((TextBuffer) node).text != null && !((TextBuffer) node).text.equals("")) {
                        ((TextBuffer) node).text = "";
                        ((TextBuffer) node).ranges = null;
                    }
                }
                
                layoutPage(chapterPos[0], -1, chapterPos[1], chapterPos[2], 0, true);
                // The chapter number in the title is 1-based.
                MkBookApp.controller.getTitleBar().setTitle(new StringBuffer().append(getBookName()).append("(").append(chapterIndex + 1).append(")").toString());
                PageCache.getInstance().getCurrent().setTitle(new StringBuffer().append(getBookName()).append("(").append(chapterIndex + 1).append(")").toString());
                progressBar.setTimeText(cache.locateIndex(bookType, chapterPos[2], chapterPos[1]));
            } else {
                String paragraph = FileNameUtil.getParam(url, "lId");
                String offset = FileNameUtil.getParam(url, "sId");
                switch (bookType) {
                    case 1:
                        openPage(cache.nextIndex(bookType, Integer.parseInt(paragraph)), -1, Integer.parseInt(offset), true);
                        break;
                    case 3:
                        showFolder(cache.nextIndex(bookType, Integer.parseInt(paragraph)), -1, Integer.parseInt(offset), true);
                        break;
                }
            }
            
        } else if (url.indexOf("FileList") != -1) {
            showFileList(url);
            
        } else if (url.indexOf("pro") != -1) {
            String progressStr = FileNameUtil.getParam(url, "pro");
            int dotIndex = progressStr.indexOf("%2e");
            int progress = 0;
            
            try {
                if (dotIndex != -1) {
                    String suffix = progressStr.substring(dotIndex + 3);
                    String decimal = null;
                    if (suffix.length() == 1) {
                        decimal = new StringBuffer().append(suffix.substring(0, 1)).append("0").toString();
                    } else if (suffix.length() >= 2) {
                        decimal = suffix.substring(0, 2);
                    } else {
                        decimal = "00";
                    }
                    // Progress is in hundredths of a percent, and "%2e" is the URL-encoded dot.
                    // Examples: "12%2e5" gives 1250, "12%2e34" gives 1234, "12%2e" gives 1200,
                    // "12" gives 1200. Digits past the second decimal are dropped.
                    int integerPart = Integer.parseInt(progressStr.substring(0, dotIndex)) * 100;
                    int decimalPart = Integer.parseInt(decimal.substring(0, 1)) * 10
                                   + Integer.parseInt(decimal.substring(1, 2));
                    progress = integerPart + decimalPart;
                } else {
                    progress = Integer.parseInt(progressStr) * 100;
                }
            } catch (Exception e) {
                MkBookApp.controller.showAlert("输入的百分比存在错误喔~，请检查后再输入！", "", "", (byte) 9, (byte) 10, null);
                return;
            }
            
            // 10000 is 100%. Any parse error has already returned with an alert.
            if (progress > 10000) {
                MkBookApp.controller.showAlert("你输入的百分比大于100%喔, 请检查后再输入~!", "", "", (byte) 9, (byte) 10, null);
                
            } else {
                resumeView();
                loadPage(progress);
            }
            
        } else if (url.indexOf("bMarkDirList") != -1) {
            openBookmarkDir(url, 1);
            
        } else if (url.indexOf("BMark") != -1) {
            openBookmarks(url, 1);
        }
    }

    private void showFileList(String path) {
        try {
            String[] list = cache.getStrings(bookType);
            ItemList items = new ItemList();
            
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    MenuFactory.getInstance();
                    items.add(MenuFactory.newMenuItem((byte) 16, list[i], null, null, 
                            new StringBuffer().append("lReader://fRead?cId=").append(i).toString(), 
                            (byte) 4, AppConfig.smallFont, (byte) 0, 0L, null, SkinCache.chapterImage, 6, true));
                }
            }
            
            showList(items, path, "目录", "该书籍不存在目录的喔，所以没法查看了", (byte) 9, true, listDepth);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFolder(int folderIndex, int parentIndex, int scrollOffset, boolean isForward) {
        String[] content = cache.loadSegments(bookType, folderIndex, true);
        if (content != null) {
            setPageContent(folderIndex, parentIndex, scrollOffset, 0, isForward, getBookName(), content);
        }
    }

    private void moveSelection(byte dir, boolean isForward) {
        // Re-sorts the list behind the current screen level and redraws it. An empty list gets an
        // alert instead, and levels without a list do nothing.
        switch (PageCache.getInstance().getCurrent().getLevel()) {
            case 6:
                if (bookList == null || bookList.size() == 0) {
                    MkBookApp.controller.showAlert("当前书籍列表为空,请扫描书籍！", "", "返回", (byte) 91, (byte) 10, null);
                } else {
                    bookList = BookScanner.getInstance().sortList(dir, bookList, false);
                    showBookList(null, true, 1);
                }
                return;
            case 11:
                if (MkBookApp.controller.history == null || MkBookApp.controller.history.size() == 0) {
                    MkBookApp.controller.showAlert("当前还没有历史记录！", "", "返回", (byte) 91, (byte) 10, null);
                } else {
                    MkBookApp.controller.history = BookScanner.getInstance().sortList(dir, MkBookApp.controller.history, false);
                    openRecent(null, 1);
                }
                return;
            case 12:
                if (bookmarks == null || bookmarks.size() == 0) {
                    MkBookApp.controller.showAlert("当前书签列表为空,请添加书签！", "", "返回", (byte) 91, (byte) 10, null);
                } else {
                    bookmarks = BookScanner.getInstance().sortList(dir, bookmarks, false);
                    openBookmarks(null, 1);
                }
                return;
            case 13:
                if (searchResults == null || searchResults.size() == 0) {
                    MkBookApp.controller.showAlert("当前搜索结果为空！", "", "返回", (byte) 91, (byte) 10, null);
                } else {
                    searchResults = BookScanner.getInstance().sortList(dir, searchResults, false);
                    showSearchResults(null, 1);
                }
                return;
            case 14:
            case 15:
            default:
                return;
            case 16:
                if (bookList == null || bookList.size() == 0) {
                    MkBookApp.controller.showAlert("当前书籍列表为空,请扫描书籍！", "", "返回", (byte) 91, (byte) 10, null);
                } else {
                    // categoryIndex must point at a category here; it starts at -1.
                    categoryLists[categoryIndex] = BookScanner.getInstance().sortList(dir, categoryLists[categoryIndex], false);
                    showCategory(null, 1);
                }
                return;
        }
    }

    public final void createCategory() {
        // New categories can only be made on level 6. menuState 1 tells the input callback that
        // the text is a category name.
        if (PageCache.getInstance().getCurrent().getLevel() == 6) {
            menuState = 1;
            InputForm form = new InputForm("请输入新建分类的名字！", "", MkBookApp.controller, null, 1, 8, this, null);
            ScreenSwitcher.show(form);
            
        } else {
            MkBookApp.controller.showAlert("不能在当前页面新建分类！", "", "返回", (byte) 9, (byte) 10, null);
        }
    }

    private void deleteCategory() {
        if (selectMode) {
            MenuItem item = null;
            for (int i = 0; i < selectedItems.size(); i++) {
                item = (MenuItem) selectedItems.get(i);
                // align 1 to 3 are books and 4 is a category. One book among the marked items
                // blocks the whole deletion.
                if (item.align == 1 || item.align == 2 || item.align == 3) {
                    MkBookApp.controller.showAlert("你标记过的文件中含有书籍,请去掉书籍后再删除分类！", "", "返回", (byte) 9, (byte) 10, null);
                    return;
                }
            }
            showMessage("确定要删除标识过的分类吗？", 124, 10);
        } else {
            MenuItem item = getSelectedItem();
            if (item == null || item.align != 4) {
                MkBookApp.controller.showAlert("你选择的不是分类喔，请选择分类再进行删除操作！", "", "返回", (byte) 9, (byte) 10, null);
            } else {
                showMessage(new StringBuffer().append("确定要删除").append(item.titleText).append("这个分类吗？").toString(), 124, 10);
            }
        }
    }

    private void setPageContent(int pageNumber, int parentIndex, int scrollOffset, int scrollIndex, boolean isForward, String title, String[] lines) {
        // A null line array means an empty or damaged file. bookType goes back to -1 and loading
        // is cleared.
        if (lines == null) {
            MkBookApp.controller.showAlert("该文件为空文件或者已经损坏的，请点击菜单->书籍操作->属性 查看文件大小是否为0！", "", "返回", (byte) 9, (byte) 10, null);
            bookType = -1;
            loading = false;
        } else {
            try {
                boolean isExisting = true;
                // The book node is built once, titled with the 1-based chapter, and its node type
                // follows bookType.
                if (book == null) {
                    chapterIndex = locateChapter(menuIndex, chapterIndex, scrollOffset)[1];
                    String nodeTitle = new StringBuffer().append(title).append("(").append(chapterIndex + 1).append(")").toString();
                    int menuType = 0;
                    switch (bookType) {
                        case 1:
                            menuType = cache.getTextNodeType();
                            break;
                        case 2:
                            menuType = cache.getImageNodeType();
                            break;
                        case 3:
                            menuType = cache.getSegmentNodeType();
                            break;
                        default:
                            menuType = 0;
                            break;
                    }
                    book = ReaderController.createBookNode(menuType, nodeTitle);
                    isExisting = false;
                }
                
                // Outside level 7 the navigation history is reset so the book is its only entry
                // and the current page.
                if (PageCache.getInstance().getCurrent().getLevel() != 7) {
                    PageCache.getInstance().getHistory().clear();
                    PageCache.getInstance().setEnabled(false);
                    PageCache.getInstance().pushHistory(book, true);
                    PageCache.getInstance().setCurrent(book);
                }
                
                MkBookApp.controller.setReading(true);
                int pageSize = getPageSize();
                int pageOffset = 0;
                
                if (isForward) {
                    // Slots are written from (pageNumber - 1) * pageSize in both directions,
                    // because skipped cancels scrollIndex. Example: pageSize 3, page 4,
                    // scrollIndex 1 gives pageOffset 10 and a first write slot of 9.
                    pageOffset = (pageNumber - 1) * pageSize + scrollIndex;
                } else {
                    pageOffset = (pageNumber - 1) * pageSize;
                }
                
                int skipped = scrollIndex;
                if (!isForward) {
                    skipped = 0;
                }
                int totalLines = pageOffset - skipped;
                
                for (int i = 0; i < lines.length; i++) {
                    // The tag list only grows one blank text node at a time, so the write index
                    // must never run past its current end.
                    if (totalLines == book.getTags().size()) {
                        ItemList textList = book.getTags();
                        MenuFactory.getInstance();
                        textList.add(MenuFactory.newTextItem("lReader://fRead", null));
                    }
                    
                    Item item = (Item) book.getTags().get(totalLines);
                    if (item.type == 9) {
                        ((TextBuffer) item).text = lines[i];
                    }
                    totalLines++;
                }
                
                if (!isForward) {
                    // Going backward, the anchor is the last slot of the page minus scrollIndex.
                    // Example: pageSize 3, page 4, scrollIndex 0 gives 9 + 2 = 11.
                    pageOffset += pageSize - scrollIndex - 1;
                }
                
                if (!isExisting || chapterLoaded) {
                    int[] indices = new int[3];
                    indices[0] = pageNumber;
                    if (chapterLoaded) {
                        indices[1] = parentIndex;
                    } else {
                        indices[1] = pageOffset + parentIndex;
                    }
                    indices[2] = scrollOffset;
                    
                    // Clamps the target paragraph to the last existing slot so the get below stays
                    // in range.
                    if (indices[1] >= book.getTags().size()) {
                        indices[1] = book.getTags().size() - 1;
                    }
                    
                    TextBuffer current = (TextBuffer) book.getTags().get(indices[1]);
                    int pageSizeCheck = getPageSize();
                    
                    // Reader is in the last third of the page's last paragraph and a next page
                    // exists. The previous pageSize slots are blanked and the next page is loaded
                    // right after the current paragraph.
                    if (indices[1] == pageSizeCheck * indices[0] - 1 
                            && indices[2] >= 2 * current.text.length() / 3 
                            && indices[0] < cache.getPageCount(bookType) - 1) {
                        
                        // Auto-save is switched off while slots are being swapped.
                        AppConfig.isAutoSave = false;
                        for (int i = 0; i < pageSizeCheck; i++) {
                            if (indices[1] - i - 1 >= 0) {
                                ((TextBuffer) book.getTags().get(indices[1] - i - 1)).text = null;
                                ((TextBuffer) book.getTags().get(indices[1] - i - 1)).ranges = null;
                            }
                        }
                        
                        seekTo(0, pageSizeCheck - 1);
                        String[] nextPage = cache.loadSegments(bookType, indices[0] + 1, true);
                        int nextStart = indices[1] + 1;
                        
                        for (int i = 0; i < nextPage.length; i++) {
                            if (nextStart == book.getTags().size()) {
                                ItemList textList = book.getTags();
                                MenuFactory.getInstance();
                                textList.add(MenuFactory.newTextItem("lReader://fRead", null));
                            }
                            Item item = (Item) book.getTags().get(nextStart);
                            if (item.type == 9) {
                                ((TextBuffer) item).text = nextPage[i];
                            }
                            nextStart++;
                        }
                        
                    } else if ((indices[1] == (pageSizeCheck - 1) * indices[0] || (chapterLoaded && pageSizeCheck == 1)) 
                            && indices[2] < current.text.length() / 3 
                            && indices[0] > 1) {
                        
                        AppConfig.isAutoSave = false;
                        ReaderCanvas.applyPageModeTo(true, indices[1] + 1, bookPageView);
                        
                        for (int i = 0; i < pageSizeCheck && indices[1] + i + 1 < book.getTags().size(); i++) {
                            ((TextBuffer) book.getTags().get(indices[1] + i + 1)).text = null;
                            ((TextBuffer) book.getTags().get(indices[1] + i + 1)).ranges = null;
                        }
                        
                        seekTo(1, pageSizeCheck);
                        String[] prevPage = cache.loadSegments(bookType, indices[0] - 1, true);
                        int prevStart = indices[1] - pageSizeCheck;
                        
                        for (int i = 0; i < prevPage.length; i++) {
                            if (prevStart == book.getTags().size()) {
                                ItemList textList = book.getTags();
                                MenuFactory.getInstance();
                                textList.add(MenuFactory.newTextItem("lReader://fRead", null));
                            }
                            Item item = (Item) book.getTags().get(prevStart);
                            if (item.type == 9) {
                                ((TextBuffer) item).text = prevPage[i];
                            }
                            prevStart++;
                        }
                    }
                }
                
                if (chapterLoaded) {
                    chapterLoaded = false;
                    int pageSizeCheck = getPageSize();
                    TextBuffer item = (TextBuffer) book.getTags().get(chapterPos[1]);
                    
                    // An offset at or past the text end is pulled back. Example: length 50 and 20
                    // chars per line gives 29; length 10 gives 9.
                    if (chapterPos[2] >= item.text.length()) {
                        if (item.text.length() > AppConfig.menuIndex) {
                            chapterPos[2] = item.text.length() - 1 - AppConfig.menuIndex;
                        } else {
                            chapterPos[2] = item.text.length() - 1;
                        }
                    }
                    
                    if (isExisting) {
                        if (chapterPos[1] == pageSizeCheck * chapterPos[0] - 1 
                                && chapterPos[2] >= 2 * item.text.length() / 3 
                                && chapterPos[0] < cache.getPageCount(bookType) - 1) {
                            
                            ReaderCanvas.applyPageModeTo(false, chapterPos[1], bookPageView);
                            for (int i = 0; i < pageSizeCheck; i++) {
                                if (chapterPos[1] - i - 1 >= 0) {
                                    ((TextBuffer) book.getTags().get(chapterPos[1] - i - 1)).text = null;
                                    ((TextBuffer) book.getTags().get(chapterPos[1] - i - 1)).ranges = null;
                                }
                            }
                            
                            seekTo(0, pageSizeCheck - 1);
                            String[] nextPage = cache.loadSegments(bookType, chapterPos[0] + 1, true);
                            int nextStart = chapterPos[1] + 1;
                            
                            for (int i = 0; i < nextPage.length; i++) {
                                if (nextStart == book.getTags().size()) {
                                    ItemList textList = book.getTags();
                                    MenuFactory.getInstance();
                                    textList.add(MenuFactory.newTextItem("lReader://fRead", null));
                                }
                                Item itemToUpdate = (Item) book.getTags().get(nextStart);
                                if (itemToUpdate.type == 9) {
                                    ((TextBuffer) itemToUpdate).text = nextPage[i];
                                }
                                nextStart++;
                            }
                            
                        } else if (chapterPos[1] == (pageSizeCheck - 1) * chapterPos[0] 
                                && chapterPos[2] < item.text.length() / 3 
                                && chapterPos[0] > 1) {
                            
                            ReaderCanvas.applyPageModeTo(true, chapterPos[1] + 1, bookPageView);
                            for (int i = 0; i < pageSizeCheck && chapterPos[1] + i + 1 < book.getTags().size(); i++) {
                                ((TextBuffer) book.getTags().get(chapterPos[1] + i + 1)).text = null;
                                ((TextBuffer) book.getTags().get(chapterPos[1] + i + 1)).ranges = null;
                            }
                            
                            seekTo(1, pageSizeCheck);
                            String[] prevPage = cache.loadSegments(bookType, chapterPos[0] - 1, true);
                            int prevStart = chapterPos[1] - pageSizeCheck;
                            
                            for (int i = 0; i < prevPage.length; i++) {
                                if (prevStart == book.getTags().size()) {
                                    ItemList textList = book.getTags();
                                    MenuFactory.getInstance();
                                    textList.add(MenuFactory.newTextItem("lReader://fRead", null));
                                }
                                Item itemToUpdate = (Item) book.getTags().get(prevStart);
                                if (itemToUpdate.type == 9) {
                                    ((TextBuffer) itemToUpdate).text = prevPage[i];
                                }
                                prevStart++;
                            }
                        }
                        
                        // Marks the start as pending before the call, so handleUrl drops chapter
                        // jumps until it is cleared.
                        pendingChapter = chapterPos[1];
                        MkBookApp.controller.startReading(chapterPos[1], chapterPos[2], false, isForward, bookPageView);
                        // Existing books return here; only a newly built node goes through
                        // showBook and updateProgressState.
                        return;
                    }
                    
                    showBook(book, true, chapterPos[1], chapterPos[2], true);
                    updateProgressState();
                } else {
                    if (isExisting) {
                        pendingChapter = pageOffset + parentIndex;
                        MkBookApp.controller.startReading(pageOffset + parentIndex, scrollOffset, isExisting, isForward, bookPageView);
                        return;
                    }
                    showBook(book, true, pageOffset + parentIndex, scrollOffset, true);
                    updateProgressState();
                }
                
            } catch (Exception e) {
            }
        }
    }
}
