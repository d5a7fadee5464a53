package app.reader;

import app.book.io.BookLoader;
import app.book.io.PageStreamLoader;
import app.cache.MenuFactory;
import app.cache.MenuNode;
import app.cache.PageCache;
import app.command.PopupMenuForm;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.download.DownloadScreen;
import app.launch.TextLayout;
import app.model.Item;
import app.model.LinkItem;
import app.model.OptionList;
import app.model.SelectItem;
import app.model.TextBuffer;
import app.model.TextNode;
import app.reader.page.BookPageView;
import app.reader.scan.BookScanner;
import app.skin.InputForm;
import app.skin.SkinCache;
import app.sync.PageSyncQueue;
import app.ui.ViewCanvas;
import app.ui.highlight.ScrollBar;
import app.ui.menu.MenuCommandHandler;
import app.ui.menu.MenuScreen;
import app.ui.splash.SplashScreen;
import app.util.ScreenSwitcher;
import book.storage.StorageManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import net.rentarex.Fetcher;
import net.rentarex.RequestInfo;
import net.rentarex.RequestQueue;
import net.rentarex.Scheduler;
import reader.BookReader;
import store.AppRecordStore;
import ui.statusbar.StatusBar;
import worker.QueueWorker;

/**
 * The application's canvas and controller: it builds the views at start-up, routes key and
 * pointer input, sends page requests and hands their answers to the loaders, lays out and shows
 * the current page, and opens the dialogs, the local reader and the download list.
 */
public final class ReaderCanvas extends ViewCanvas {
    /**
     * The device's soft key codes; keyPressed turns them into AppConfig.noKey and releasedKey.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;

    public MenuScreen menuScreen;
    public PopupMenuForm popup;
    public StatusBar statusBar;
    public ScrollBar scrollBar;
    public app.reader.view.BookView bookView;
    public Scheduler scheduler;
    public QueueWorker worker;
    public TextLayout textLayout;
    /**
     * The local recent-reading list, loaded when the local reader starts.
     */
    public ItemList recentList;
    public boolean busy;
    public boolean keepAuto;
    public boolean readPageMode;
    /**
     * Set while the local reader is up; its release clears it.
     */
    public boolean readerStarted;
    public boolean bookOpened;
    public boolean pendingConfirm;
    /**
     * Drawing is skipped while the local reader waits for a comic page.
     */
    public boolean waiting;
    public String lastUrl;
    /** The account and password of the sign-in sent last, kept once the server accepts them. */
    private String[] signIn;
    private SplashScreen splash;
    private DownloadScreen downloadView;
    private BookReader bookReader;
    private boolean blocked;
    private boolean tapsHeld;
    private boolean restoreTried;
    /**
     * When the last press began: held two seconds or more it is a long press, not a tap.
     */
    private long pressedAt;

    /**
     * The type is not used.
     */
    public ReaderCanvas(int type) {
        super();
    }

    // ---------------------------------------------------------------- start-up and exit

    /**
     * Sets the font metrics the notice needs, starts the tick thread and shows the start-up
     * notice; with the notice turned off, loading starts at once.
     */
    public final void startApp() {
        AppConfig.currentFont = AppConfig.font;
        AppConfig.currentFontHeight = AppConfig.currentFont.getHeight();
        AppConfig.currentFontWidth = AppConfig.currentFont.charWidth('天');
        new Thread(updater).start();
        // The splash takes its width and height from its last two arguments.
        splash = new SplashScreen(0, 0, ScreenSwitcher.screenWidth, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
        addChild(splash);
        if (splash.state == 2) {
            splash.startLoading();
        }
        dirty = true;
    }

    /**
     * Called by the splash's loading thread before the settings are read.
     */
    public final void initReaders() {
        scheduler = new Scheduler();
        worker = new QueueWorker();
        textLayout = new TextLayout(worker);
        PageSyncQueue.getInstance(this);
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        AppConfig.today = now.get(Calendar.YEAR) + (month < 10 ? "-0" : "-") + month + (day < 10 ? "-0" : "-") + day;
    }

    /**
     * Called by the splash once the skins are loaded. The views stay hidden behind the splash
     * until the first page is shown; the popup can show over it.
     */
    public final void initViews() {
        // The list icons and the pager's tile, on every start (a restored one too): destroyApp
        // saves the page only once the tile (SkinCache.tileImage) exists.
        SkinCache.getInstance().loadLinkImages();
        bookView = new app.reader.view.BookView(0, 0, 0, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
        bookView.setVisible(false);
        addChild(bookView);
        bookView.page = new BookPageView(1, 0, 0, ScreenSwitcher.screenWidth, AppConfig.viewHeight, false, false);
        bookView.addChild(bookView.page);
        // The time bar reads the status bar's clock, so the status bar comes first.
        statusBar = new StatusBar(1, 0, 0, ScreenSwitcher.screenWidth, AppConfig.topBarHeight);
        statusBar.updateLayout();
        statusBar.setTime(clockDigits());
        statusBar.setVisible(false);
        addChild(statusBar);
        scrollBar = new ScrollBar(0);
        scrollBar.setVisible(false);
        addChild(scrollBar);
        menuScreen = new MenuScreen(0, 0, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
        menuScreen.setVisible(false);
        addChild(menuScreen);
        popup = new PopupMenuForm(0, 0, 0, 0, 0);
        addChild(popup);
        bookView.updateLayout(false);
        scrollBar.setMode(1);
    }

    /**
     * Restores the page saved at the last exit ("PageData", see MenuCommandHandler.saveUserData).
     * A user who left while online gets that page again, or a fresh request for the page that
     * was current; otherwise, and on any later call (the wait dialog's answer), the offline home
     * page shows.
     */
    public final void loadCachedPages() {
        byte[] data = AppRecordStore.load("PageData");
        if (data != null && !restoreTried) {
            restoreTried = true;
            try {
                if (restorePageData(new DataInputStream(new ByteArrayInputStream(data)))) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadHomeList();
    }

    /** The saved pages' URLs fill the history's slots, to be requested when back reaches them. */
    private static void restoreSlots(String[] urls) {
        Object[] slots = PageCache.getInstance().getSlots();
        for (int i = 0; i < urls.length && i < slots.length; i++) {
            slots[i] = new String[] {"", urls[i]};
        }
        PageCache.getInstance().setSlotIndex(urls.length - 1);
    }

    private boolean restorePageData(DataInputStream in) throws Exception {
        String[] urls = new String[in.readInt()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = in.readUTF();
        }
        // The slots' rows and selections are not needed once the slots are released.
        for (int i = in.readInt(); i > 0; i--) {
            in.readInt();
            in.readInt();
        }
        if (in.readByte() == 1) {
            // The local reader was open and keeps its own place; it opens over the offline home.
            // The online pages fill the history as below, unrequested, over an empty online home.
            PageCache.getInstance().openHome(AppConfig.wPageUrl, (byte) 0);
            restoreSlots(urls);
            loadHomeList();
            BookPageView.openLibrary();
            return isReaderActive();
        }
        if (urls.length == 0) {
            return false;
        }
        int length = in.readInt();
        PageCache cache = PageCache.getInstance();
        if (length <= 0) {
            // The answer replaces this empty head when it arrives.
            cache.openHome(urls[urls.length - 1], (byte) 0);
        } else {
            // The saved page goes under an empty online home, as the pages read online do, so
            // the pages that follow it join the tree beside it.
            cache.openHome(AppConfig.wPageUrl, (byte) 0);
        }
        restoreSlots(urls);
        if (!AppConfig.isRegistered) {
            AppConfig.isRegistered = true;
            requestPage(AppConfig.menuUrl, null, 3, (byte) 6);
        }
        if (length <= 0) {
            requestPage(urls[urls.length - 1], null, 3, (byte) 1);
            return true;
        }
        byte[] page = new byte[length];
        in.readFully(page);
        // The page's own URL follows its mode, size, count, level, title and subtitle.
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(page));
        header.skipBytes(7);
        header.readUTF();
        header.readUTF();
        String url = header.readUTF();
        int row = in.readInt();
        int offset = in.readInt();
        boolean hasText = in.readInt() == 1;
        // A text page reopens at its row and offset once its images are read.
        AppConfig.restorePending = hasText;
        AppConfig.restoreRow = row;
        AppConfig.restoreOffset = offset;
        parseStream(new DataInputStream(new ByteArrayInputStream(page)), url, false, false, false);
        if (hasText) {
            PageSyncQueue.getInstance(this).restoreState(in);
        }
        return true;
    }

    /**
     * Shows the offline home page as a local page over the page tree, the way the other local
     * pages show.
     */
    public final void loadHomeList() {
        PageCache cache = PageCache.getInstance();
        // Its entries' icons, which the local reader drops when it is left for an online page.
        SkinCache.getInstance().loadLinkImages();
        cache.pushHistory(MenuFactory.getInstance().buildHomePage(), true);
        cache.setEnabled(false);
        showPage(0, 0, false, true, null);
    }

    public final boolean isWaitViewOpen() {
        return splash != null;
    }

    private void closeWaitView() {
        if (splash != null) {
            removeChild(splash);
            splash = null;
        }
        bookView.setVisible(true);
        statusBar.setVisible(AppConfig.fullScreenMode == 0);
        scrollBar.setVisible(true);
        menuScreen.setVisible(true);
        menuScreen.setState((byte) 1);
    }

    /**
     * Saves the history and the current page on exit.
     */
    public final void saveOnExit() {
        MenuCommandHandler.getInstance().saveUserData();
    }

    // ---------------------------------------------------------------- painting

    /**
     * The splash paints straight to the screen even when the rotated buffer exists.
     */
    public final boolean isDirectPaint() {
        return splash != null;
    }

    protected final void paint(Graphics g) {
        // The status bar's clock follows the minute.
        if (statusBar != null) {
            int[] digits = clockDigits();
            if (statusBar.getMinutes() != digits[3] * 10 + digits[4]) {
                statusBar.setTime(digits);
                // So does the reading progress bar's.
                if (isReaderActive() && bookReader.progressBar != null) {
                    bookReader.progressBar.setTimeText("" + digits[0] + digits[1] + " : " + digits[3] + digits[4]);
                }
            }
        }
        super.paint(g);
    }

    private static int[] clockDigits() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        return new int[] {hour / 10, hour % 10, 0, minute / 10, minute % 10};
    }

    /**
     * Taps on the page wait while a popup's link is followed (PopupMenuForm.release). This is not
     * the public busy, which a server's type-5 notice sets for good.
     */
    public final void setTapsHeld(boolean flag) {
        tapsHeld = flag;
    }

    public final boolean areTapsHeld() {
        return tapsHeld;
    }

    public final void setBlocked(boolean flag) {
        blocked = flag;
    }

    public final boolean isBlocked() {
        return blocked;
    }

    /**
     * Moves the scroll bar's segment to the current page's view: the rows of its text buffer,
     * or the view top within the laid-out height.
     */
    public final void updateScrollBar() {
        MenuNode node = PageCache.getInstance().getCurrent();
        if (scrollBar == null || node == null || node.getTags() == null) {
            return;
        }
        int total = node.getExtentBottom() - node.getExtentTop();
        int shown = AppConfig.viewHeight;
        int first = node.scrollTop - node.getExtentTop();
        ItemList items = node.getTags();
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.get(i);
            if (item.type == 9 && ((TextBuffer) item).rows != null && ((TextBuffer) item).ranges != null) {
                total = ((TextBuffer) item).ranges.length;
                shown = AppConfig.rowsPerPage;
                first = ((TextBuffer) item).rowCount;
                break;
            }
        }
        if (total <= shown) {
            scrollBar.highlightHeight = 0;
        } else {
            int track = scrollBar.getHeight();
            int length = track * shown / total;
            if (length < 6) {
                length = 6;
            }
            if (first < 0) {
                first = 0;
            } else if (first > total - shown) {
                first = total - shown;
            }
            scrollBar.highlightHeight = length;
            scrollBar.highlightTop = first * (track - length) / (total - shown);
        }
        dirty = true;
    }

    // ---------------------------------------------------------------- key and pointer input

    /**
     * Soft keys become AppConfig.noKey and releasedKey, the 2, 4, 6, 8 and 5 keys and the arrows
     * the game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8.
     */
    private int toAction(int keyCode) {
        if (keyCode == LEFT_SOFT_KEY) {
            return AppConfig.noKey;
        }
        if (keyCode == RIGHT_SOFT_KEY) {
            return AppConfig.releasedKey;
        }
        if (keyCode == AppConfig.keyUp) {
            return Canvas.UP;
        }
        if (keyCode == AppConfig.keyDown) {
            return Canvas.DOWN;
        }
        if (keyCode == AppConfig.keyLeft) {
            return Canvas.LEFT;
        }
        if (keyCode == AppConfig.keyRight) {
            return Canvas.RIGHT;
        }
        if (keyCode == AppConfig.keyFire) {
            return Canvas.FIRE;
        }
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The first of these that is showing takes the key: the splash, the popup, the download
     * list, the menus (soft keys), the local reader, the digit hot keys, the page.
     */
    protected final void keyPressed(int keyCode) {
        blocked = false;
        int action = toAction(keyCode);
        if (splash != null && !isPopupOpen()) {
            splash.onKey(action);
        } else if (isPopupOpen()) {
            popup.handleKey(action, keyCode);
        } else if (isDownloadView() && (action != AppConfig.noKey || downloadView.isStoragePickerShown())) {
            downloadView.handleKey(action);
        } else if (action == AppConfig.noKey) {
            // The left soft key opens the function menu, or closes it when open.
            if (menuScreen.state == 1) {
                MenuCommandHandler.getInstance().onMenuCommand(2, 0);
            } else {
                MenuCommandHandler.getInstance().onMenuCommand(3, 0);
            }
        } else if (action == AppConfig.releasedKey) {
            // The right soft key is the toolbar's back button.
            menuScreen.onMenuCommand(204, 0);
        } else if (menuScreen.isContentOpen()) {
            // The function menu and the settings panel take only pointer input.
            return;
        } else if (isReaderActive() && bookReader.handleKey(action, keyCode)) {
            dirty = true;
        } else if (!hotKey(keyCode)) {
            bookView.page.handleKey(action, keyCode, false);
        }
        dirty = true;
    }

    /**
     * Held arrows go on. A # whose release the search form took, the host still counts as held:
     * its next press comes as a repeat.
     */
    protected final void keyRepeated(int keyCode) {
        int action = toAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || keyCode == AppConfig.keyPound) {
            keyPressed(keyCode);
        }
    }

    /**
     * The splash's key tips: 1 recent reading, 3 history, 7 change skin, 9 add bookmark, # search,
     * 0 rotate.
     */
    private boolean hotKey(int keyCode) {
        if (keyCode == AppConfig.key1) {
            menuScreen.onMenuCommand(305, 0);
        } else if (keyCode == AppConfig.key3) {
            menuScreen.onMenuCommand(204, 0);
        } else if (keyCode == AppConfig.key7) {
            menuScreen.onMenuCommand(1118, 0);
        } else if (keyCode == AppConfig.key9) {
            menuScreen.onMenuCommand(313, 0);
        } else if (keyCode == AppConfig.keyPound) {
            // In an open book and its 搜索结果 (levels 7 and 17) # searches the book's text;
            // elsewhere it is the toolbar's search button.
            int level = PageCache.getInstance().getCurrent().getLevel();
            if (isReaderActive() && (level == 7 || level == 17)) {
                MenuCommandHandler.getInstance().executeMenuAction(556);
            } else {
                menuScreen.onMenuCommand(7, 0);
            }
        } else if (keyCode == AppConfig.key0) {
            MenuCommandHandler.getInstance().executeMenuAction(15);
        } else {
            return false;
        }
        return true;
    }

    /**
     * In the rotated layouts the screen is drawn through a buffer turned by 90 (rotation 1) or
     * 270 degrees (rotation 2); a touch is turned back into buffer coordinates.
     */
    private int[] toScreen(int x, int y) {
        if (SkinCache.bufferMode == 5) {
            return new int[] {y, ScreenSwitcher.screenHeight - 1 - x};
        }
        if (SkinCache.bufferMode == 6) {
            return new int[] {ScreenSwitcher.screenWidth - 1 - y, x};
        }
        return new int[] {x, y};
    }

    protected final void pointerPressed(int px, int py) {
        blocked = false;
        pressedAt = System.currentTimeMillis();
        int[] p = toScreen(px, py);
        if (splash != null && !isPopupOpen()) {
            splash.onPointerPressed(p[0], p[1]);
        } else if (isPopupOpen()) {
            popup.onPress(p[0], p[1]);
        } else if (!menuScreen.handlePointerPressed(p[0], p[1]) && isDownloadView()) {
            downloadView.onPointerPressed(p[0], p[1]);
        }
        dirty = true;
    }

    /**
     * MenuScreen's handlePointerReleased hands its children the move and handlePointerDragged the
     * lift (where the menus fire their codes), so a drag goes to the first and a release to the
     * second.
     */
    protected final void pointerDragged(int px, int py) {
        int[] p = toScreen(px, py);
        if (splash != null && !isPopupOpen()) {
            return;
        }
        if (isPopupOpen()) {
            popup.onDrag(p[0], p[1]);
        } else if (!menuScreen.handlePointerReleased(p[0], p[1]) && isDownloadView()) {
            downloadView.onPointerMoved(p[0], p[1]);
        }
        dirty = true;
    }

    protected final void pointerReleased(int px, int py) {
        int[] p = toScreen(px, py);
        if (splash != null && !isPopupOpen()) {
            splash.onPointerReleased();
        } else if (isPopupOpen()) {
            popup.release();
        } else if (!menuScreen.handlePointerDragged(p[0], p[1])) {
            if (isDownloadView()) {
                downloadView.onPointerReleased(p[0], p[1]);
            } else if (!menuScreen.isContentOpen() && pressedAt != 0) {
                if (System.currentTimeMillis() - pressedAt < 2000) {
                    bookView.handleTap(p[0], p[1]);
                } else if (isReaderActive()) {
                    // The help page's long press: in local reading it opens the function menu,
                    MenuCommandHandler.getInstance().onMenuCommand(2, 0);
                } else {
                    // and online it switches between full and half screen.
                    menuScreen.toggleFullScreen();
                }
            }
        }
        // A release tells a tap from a long press only after a press the canvas saw (a form's
        // button acts on the press, and the canvas shown in its place gets the release).
        pressedAt = 0;
        dirty = true;
    }

    /**
     * The toolbar's page buttons: 1161 next screen, 1162 previous screen, 1163 follow the
     * focused entry, 1164 next line, 1165 previous line.
     */
    public final void handleCommand(int code) {
        int action;
        switch (code) {
            case 1161:
                action = Canvas.RIGHT;
                break;
            case 1162:
                action = Canvas.LEFT;
                break;
            case 1163:
                action = Canvas.FIRE;
                break;
            case 1164:
                action = Canvas.DOWN;
                break;
            case 1165:
                action = Canvas.UP;
                break;
            default:
                return;
        }
        bookView.page.handleKey(action, action, false);
    }

    public final void onScreenChanged() {
        dirty = true;
    }

    /**
     * Shows this canvas again after a system prompt, unless an input form is open.
     */
    public final void restoreDisplay() {
        if (!AppConfig.isInputOpen && ScreenSwitcher.display.getCurrent() != this) {
            ScreenSwitcher.show(this);
        }
        dirty = true;
    }

    // ---------------------------------------------------------------- menus

    public final void openMenu() {
        menuScreen.setState((byte) 2);
    }

    public final void closeMenu() {
        menuScreen.setState((byte) 1);
    }

    /**
     * Steps to the next of the three skins.
     */
    public final void changeSkin() {
        AppConfig.skinIndex = (byte) ((AppConfig.skinIndex + 1) % 3);
        MenuCommandHandler.getInstance().executeMenuAction(29 + AppConfig.skinIndex);
    }

    /**
     * The local list toolbar's buttons: 1 (findBook.png) browses the phone's folders from its
     * roots ("我的手机"), 2 (scanBook.png) scans the phone for books.
     */
    public final void openReaderMenu(byte which) {
        startReader();
        if (isReaderActive()) {
            bookReader.handleItem(MenuFactory.newLinkedText("", which == 1 ? "lReader://sFind?dir=file:///" : "lReader://findBook", (byte) 1));
        }
    }

    /**
     * Lays out the views again for a new theme, orientation or screen mode.
     */
    public final void applySkin() {
        SkinCache.getInstance().loadImages();
        SkinCache.getInstance().loadLinkImages();
        statusBar.updateLayout();
        menuScreen.resize(ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
        menuScreen.setState((byte) 1);
        scrollBar.setMode(1);
        bookView.page.setSize(ScreenSwitcher.screenWidth, AppConfig.viewHeight);
        bookView.updateLayout(true);
        dirty = true;
    }

    /**
     * Shows or hides the title bar for the screen mode; readerShown lets the reader's bars take
     * their height from the page.
     */
    public final void updateFullScreen(boolean readerShown) {
        statusBar.setVisible(AppConfig.fullScreenMode == 0);
        scrollBar.setMode(1);
        bookView.updateLayout(readerShown);
        dirty = true;
    }

    /**
     * Hides the connection notice once nothing is loading and lets the toolbar follow.
     */
    public final void updateControlState() {
        if (!AppConfig.isConnecting) {
            menuScreen.setFooterVisible(false);
        }
        menuScreen.refresh(true);
        dirty = true;
    }

    public final boolean canNavigate() {
        MenuNode node = PageCache.getInstance().getCurrent();
        return node != null && node.lines != null;
    }

    /**
     * One step back: off a local or overlay page to the page below it, else to the previous page
     * of the history, which is requested again if it was released.
     */
    public final void goBack() {
        PageCache cache = PageCache.getInstance();
        if (!cache.isEnabled()) {
            if (cache.getCurrent() != null && cache.getCurrent().getLevel() == 5) {
                // The offline home (level 5) is the first page: there is nothing to go back to.
                return;
            }
            if (cache.getHistory().size() > 0) {
                cache.getHistory().remove(0);
            }
            if (cache.getHistory().size() == 0) {
                // Online pages left by back to the offline home stay behind it.
                cache.setEnabled(cache.getSlotIndex() >= 0);
            }
        } else {
            MenuNode node = cache.navigate(true);
            if (node == null && cache.getSlotIndex() == 0) {
                // The first online page, opened over a local one (搜书 by # on the offline home)
                // or restored at the start, goes back to it or to the offline home, with no
                // online page behind it.
                cache.setEnabled(false);
                cache.setSlotIndex(-1);
            } else if (node == null || node.getTags() == null || node.getTags().size() == 0) {
                return;
            }
        }
        // A page the local reader left in the history (the shelf left for an online page), or the
        // empty online home under a restored open book, is no page to go back to.
        if (cache.getCurrent() != null && !cache.getCurrent().getUrl().startsWith("lReader") && cache.getCurrent().getTags().size() != 0) {
            MenuCommandHandler.getInstance().showCurrentPage();
        } else {
            // Nothing was loaded from the network yet.
            loadHomeList();
        }
    }

    // ---------------------------------------------------------------- pages

    /**
     * Lays out the current page from item row and text offset (loading resumes inside a text
     * buffer) and shows it. layout is the local reader's own layout, or null for this one's.
     */
    public final void showPage(int row, int offset, boolean loading, boolean forward, TextLayout layout) {
        MenuNode node = PageCache.getInstance().getCurrent();
        if (node == null || node.getTags() == null) {
            return;
        }
        if (splash != null) {
            closeWaitView();
        }
        if (layout == null) {
            layout = textLayout;
        }
        if (layout.isRunning()) {
            layout.stop();
        }
        if (!loading) {
            node.refreshChildren(true);
        }
        node.scrollTop = 0;
        bookView.attachCurrent();
        statusBar.setText(node.getTitle());
        layout.configure(node.getTags(), 0, 0, AppConfig.viewWidth, AppConfig.viewHeight, AppConfig.currentFont,
                AppConfig.currentFontWidth, AppConfig.currentFontHeight, AppConfig.lineSpacing, AppConfig.imageMode,
                AppConfig.charsPerLine, AppConfig.rowsPerPage, row, offset, 0, 0, node, loading, forward, true);
        menuScreen.refresh(true);
        dirty = true;
    }

    /**
     * Shows the current page as it is laid out, with its title, without laying it out again (the
     * local reader's return to a book page).
     */
    public final void refreshInfo() {
        bookView.attachCurrent();
        statusBar.setText(PageCache.getInstance().getCurrent().getTitle());
        dirty = true;
    }

    // ---------------------------------------------------------------- network

    /**
     * Queues a request; body, when given, is sent as a form POST. Kinds: 1 a page the user asked
     * for, 4 a background text segment, 6 the server's configuration.
     */
    public final void requestPage(String url, String body, int reserved, byte kind) {
        if (url == null) {
            return;
        }
        PageCache cache = PageCache.getInstance();
        MenuNode node = kind == 1 ? cache.findPage(cache.getHead(), FileNameUtil.normalizePath(url)) : null;
        byte[] data = node != null && node.fetchedAhead ? node.loadData() : null;
        if (data != null) {
            // A page fetched ahead (BookLoader keeps it in the tree, fetchedAhead) shows from its data
            // and frees its place in the sync queue.
            PageSyncQueue.getInstance(this).releaseSlot();
            node.fetchedAhead = false;
            cache.setEnabled(true);
            cache.setCurrent(node);
            cache.updateSlot(node);
            node.setComplete(false);
            cache.setLoadingPage(node);
            DataInputStream in = FileNameUtil.openStream(data);
            parsePart(in, (byte) 0, (byte) 1, false, node.getUrl(), false, true);
            parsePart(in, (byte) 1, (byte) 1, false, node.getUrl(), false, true);
            return;
        }
        if (kind == 1 && FileNameUtil.isChapterUrl(url)) {
            // A chapter page asked for anew (not the one fetched ahead) starts the sync queue
            // over, as PageCache.navigate does: what was fetched ahead for another page would
            // hold the queue's places, and this page's segments would never be asked for.
            PageSyncQueue.getInstance(this).resetCache();
        }
        if (kind != 4 && kind != 6 && menuScreen != null) {
            AppConfig.isConnecting = true;
            menuScreen.setFooterVisible(true);
        }
        RequestQueue.enqueue(new RequestInfo(url, body == null ? null : body.getBytes(), reserved, this, kind));
    }

    /**
     * Reads an answer on the fetching thread. A cancelled request's answer is dropped.
     */
    public final void handleResponse(Fetcher fetcher) {
        RequestInfo request = fetcher.request;
        if (request.aborted) {
            return;
        }
        // The server answered: the next failure starts the server list from its best entry.
        scheduler.reset();
        try {
            parseStream(fetcher.inStream, FileNameUtil.normalizePath(request.getUrl()), request.kind == 4, false, true);
        } catch (Exception e) {
            requestFailed(request, 8);
        }
        if (request.kind != 4 && request.kind != 6) {
            AppConfig.isConnecting = false;
            updateControlState();
        }
    }

    /**
     * The first byte is the answer's mode: 1 pages go through BookLoader, the others (dialog,
     * command, configuration) straight to PageStreamLoader.
     */
    private void parseStream(DataInputStream in, String key, boolean preload, boolean reverse, boolean online) throws Exception {
        byte mode = in.readByte();
        if (mode == 1) {
            BookLoader loader = new BookLoader(this);
            loader.configure(in, key, mode, preload, reverse, online);
            loader.execute();
        } else {
            parsePart(in, (byte) 0, mode, preload, key, reverse, online);
        }
    }

    /**
     * Reads one part of an answer: kind 0 the page's items, 1 its images; mode as in
     * parseStream.
     */
    public final void parsePart(DataInputStream in, byte kind, byte mode, boolean reload, String url, boolean busy, boolean online) {
        PageStreamLoader loader = new PageStreamLoader(this);
        loader.configure(in, kind, mode, reload, url, busy, online);
        loader.execute();
    }

    /**
     * Parses a page kept in the saved state; text holds its encoded bytes one char each.
     */
    public final void parseResponse(Fetcher fetcher, String text, boolean reverse, boolean preload) {
        try {
            byte[] data = text.getBytes("ISO-8859-1");
            parseStream(new DataInputStream(new ByteArrayInputStream(data)), null, preload, reverse, false);
        } catch (Exception e) {
        }
    }

    /**
     * A request failed: error 2 I/O or HTTP, 3 permission refused, 7 no answer, 8 unreadable
     * answer. The scheduler retries or fails over; a background segment frees its slot.
     */
    public final void requestFailed(RequestInfo request, int error) {
        if (request == null) {
            return;
        }
        if (request.kind == 4) {
            PageSyncQueue.getInstance(this).releaseSlot();
        }
        scheduler.onRequestFailed(request, error);
    }

    /**
     * Cancels loading: queued requests are dropped and the running one's answer ignored.
     */
    public final void resetLoad() {
        RequestQueue.clearPending();
        if (RequestQueue.current != null) {
            RequestQueue.current.aborted = true;
        }
        PageSyncQueue.getInstance(this).finishLoading(false);
        busy = false;
        if (menuScreen != null) {
            menuScreen.setFooterVisible(false);
        }
        dirty = true;
    }

    /**
     * Sends a form: each option is a parameter whose "$name" value is replaced by that field's
     * value and appended to the target; the "body" option ("%a&b") becomes a POST body of those
     * fields. Mode 2 targets are local links.
     */
    public final void submitForm(int action, OptionList request, int index, ItemList items, boolean fromPopup) {
        if (request == null || request.anchor == null) {
            return;
        }
        StringBuffer url = new StringBuffer(request.anchor);
        StringBuffer body = null;
        for (int i = 0; request.options != null && i < request.options.length; i++) {
            String name = request.options[i][0];
            String value = request.options[i][1];
            if (name.equals("body")) {
                body = new StringBuffer();
                String fields = value.substring(1);
                while (fields.length() > 0) {
                    int end = fields.indexOf('&');
                    String field = end == -1 ? fields : fields.substring(0, end);
                    fields = end == -1 ? "" : fields.substring(end + 1);
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(field).append('=').append(FileNameUtil.encode(fieldValue(items, field)));
                }
                // The sign-in form: its account and password are kept for the automatic sign-in
                // once the server accepts them (keepSignIn).
                signIn = new String[] {fieldValue(items, "userName"), fieldValue(items, "userPw")};
                continue;
            }
            if (value != null && value.startsWith("$")) {
                value = fieldValue(items, value.substring(1));
            }
            url.append(url.toString().indexOf('?') == -1 ? '?' : '&');
            url.append(name).append('=').append(FileNameUtil.encode(value));
        }
        if (request.mode == 2) {
            bookView.openLink(url.toString(), false);
        } else {
            requestPage(url.toString(), body == null ? null : body.toString(), 3, (byte) 1);
        }
    }

    /**
     * The server accepted the sign-in sent last: its account and password are kept.
     */
    public final void keepSignIn() {
        if (signIn != null) {
            AppConfig.account = signIn[0];
            AppConfig.password = signIn[1];
            AppRecordStore.getInstance().saveSetting("LocalSetting", 3, 2, (byte) 0, 0, AppConfig.account, null, true);
            AppRecordStore.getInstance().saveSetting("LocalSetting", 4, 2, (byte) 0, 0, AppConfig.password, null, true);
        }
    }

    private static String fieldValue(ItemList items, String name) {
        for (int i = 0; items != null && i < items.size(); i++) {
            Item item = (Item) items.get(i);
            if (item.type == 4 && name.equals(((LinkItem) item).text)) {
                return ((LinkItem) item).url == null ? "" : ((LinkItem) item).url;
            }
            if (item.type == 5 && name.equals(((SelectItem) item).caption)) {
                SelectItem select = (SelectItem) item;
                if (select.selectedIndex >= 0 && select.selectedIndex < select.choices.length) {
                    return select.choices[select.selectedIndex][1];
                }
            }
        }
        return "";
    }

    /**
     * Edits an input field in a text box; its value is kept in the field's url.
     */
    public final void editField(int action, int keyCode, Item item) {
        if (item.type != 4) {
            return;
        }
        LinkItem field = (LinkItem) item;
        ScreenSwitcher.show(new InputForm(field.hint == null ? "" : field.hint, field.url, this, field, field.kind, 1, null, null));
    }

    // ---------------------------------------------------------------- dialogs

    public final void showDialog(String message, String left, String right, byte leftCode, byte rightCode, String url) {
        ItemList items = new ItemList(1);
        items.add(MenuFactory.newTextNode(message == null ? "" : message, (byte) 1));
        showDialogList(items, left, right, leftCode, rightCode, url, null, false);
    }

    /**
     * Opens the popup over items. An empty label leaves its button out; the left soft key runs
     * leftCode and the right soft key, or the last button, rightCode.
     */
    public final void showDialogList(ItemList items, String left, String right, byte leftCode, byte rightCode, String url, String title, boolean scrollable) {
        String[] labels;
        if (left == null || left.equals("")) {
            labels = new String[] {right};
        } else if (right == null || right.equals("")) {
            labels = new String[] {left};
        } else {
            labels = new String[] {left, right};
        }
        popup.setScrollable(scrollable);
        popup.open(items, labels, new byte[] {leftCode, rightCode}, url, title);
        popup.setVisible(true);
        dirty = true;
    }

    public final boolean isPopupOpen() {
        return popup != null && popup.isVisible();
    }

    public final void closePopupIfOpen() {
        if (isPopupOpen()) {
            popup.close();
        }
    }

    /**
     * Updates the scan dialog built by MenuFactory.buildScanPage: its title, the folders scanned
     * (the scanner's count; the callers hand the files scanned) and the books found.
     */
    public final void showProgress(String title, int files, int books, boolean finished) {
        if (!isPopupOpen() || popup.items.size() < 7) {
            return;
        }
        setText((Item) popup.items.get(2), title);
        setText((Item) popup.items.get(4), "已扫描目录：" + BookScanner.getInstance().getFolderCount());
        setText((Item) popup.items.get(6), "已发现文件：" + books);
        dirty = true;
    }

    private static void setText(Item item, String text) {
        if (item.type == 1) {
            ((TextNode) item).text = text;
            ((TextNode) item).ranges = new int[][] {{0, text.length()}};
        }
    }

    /**
     * Cancels the login wait the same way the wait dialog's button does.
     */
    public final void cancelWait() {
        AppConfig.isConnecting = false;
        resetLoad();
        closePopupIfOpen();
    }

    // ---------------------------------------------------------------- the local reader

    /**
     * Starts the local reader unless it is up, with its bars and the recent-reading list.
     */
    public final void startReader() {
        if (readerStarted && bookReader != null) {
            return;
        }
        bookReader = BookReader.getInstance();
        readerStarted = true;
        if (recentList == null) {
            recentList = AppRecordStore.loadRecent();
        }
        menuScreen.createTopBars();
        // The reading progress bar with its clock is the reader's bottom bar.
        bookReader.progressBar = menuScreen.timeBar;
        menuScreen.resize(ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
    }

    public final BookReader getBookReader() {
        return readerStarted ? bookReader : null;
    }

    public final boolean isReaderActive() {
        return readerStarted && bookReader != null;
    }

    // ---------------------------------------------------------------- the download list

    public final DownloadScreen getDownloadView() {
        return downloadView;
    }

    /**
     * The download list, built hidden on first use.
     */
    public final DownloadScreen getDownloader() {
        if (downloadView == null) {
            // The list takes its top, width and height from its last three arguments.
            downloadView = new DownloadScreen(0, 0, AppConfig.topBarHeight, ScreenSwitcher.screenWidth, AppConfig.viewHeight);
            downloadView.setVisible(false);
            // It paints under the menus and the popup.
            removeChild(menuScreen);
            removeChild(popup);
            addChild(downloadView);
            addChild(menuScreen);
            addChild(popup);
        }
        return downloadView;
    }

    public final boolean isDownloadRunning() {
        return StorageManager.downloadingBook != null;
    }

    public final boolean isDownloadView() {
        return downloadView != null && downloadView.isVisible();
    }

    /**
     * Shows the download list over the page, built on first use, and adds url (a whole-book
     * download) when given.
     */
    public final void openDownloads(String url, String title) {
        getDownloader().fitToScreen();
        downloadView.setVisible(true);
        bookView.setVisible(false);
        closeMenu();
        downloadView.addDownload(url, title);
        dirty = true;
    }

    /**
     * Returns from the download list to the page.
     */
    public final void leaveDownloads() {
        closePopupIfOpen();
        if (downloadView != null) {
            downloadView.setVisible(false);
        }
        bookView.setVisible(true);
        MenuNode node = PageCache.getInstance().getCurrent();
        if (node != null) {
            statusBar.setText(node.getTitle());
        }
        dirty = true;
    }

    /**
     * The download list's dialog answers and task options: onBack answers a dialog's right key,
     * onLeftSoftKey its left key; removing a task keeps its book file, deleting it also deletes
     * the file (StorageManager's task 3 takes the task off the list by name).
     */
    public final void declineDownloadDialog() {
        downloadView.onBack();
    }

    public final void acceptDownloadDialog() {
        downloadView.onLeftSoftKey();
    }

    public final void clearDownloads() {
        downloadView.removeAllTasks();
    }

    public final void removeSelectedDownload() {
        downloadView.removeSelectedTask();
    }

    public final void confirmDeleteDownload() {
        downloadView.confirmDeleteTask();
    }

    public final void pauseSelectedDownload() {
        downloadView.pauseSelected();
    }

    public final void deleteBookFiles() {
        downloadView.deleteSelected();
    }

    public final void toggleSelectedDownload() {
        closePopupIfOpen();
        downloadView.handleKey(Canvas.FIRE);
    }

    public final void showDownloadProperties() {
        closePopupIfOpen();
        downloadView.showTaskProperties();
    }
}
