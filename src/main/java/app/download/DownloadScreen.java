/*
 * Shows and drives a list of chapter downloads held by a DownloadManager, a small link menu drawn
 * under it, and a two-row storage-location picker. Key presses, pointer events and dialog answers
 * (onBack, onLeftSoftKey, commandAction) update the focus, the visible window
 * firstVisible..lastVisible and a set of static prompt flags, and paint reads those same fields to
 * draw. A refresh thread started by the constructor scrolls the focused title and completes the
 * release of worker 0, while UP and DOWN presses wake the DownloadWorker. Storage-loader results
 * arrive in deliver and raise dialogs whose answers are routed back through those flags. A
 * manager.slots entry of -1 marks a one-line row, and any other value marks a two-line row.
 */
package app.download;

import app.model.LinkedText;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.reader2.BookFile;
import app.reader2.FileLoader;
import app.reader2.LoadCallback;
import app.reader2.LoadRequest;
import app.skin.SkinCache;
import app.ui.Widget;
import app.util.ImageUtil;
import app.util.ScreenSwitcher;
import book.storage.StorageManager;
import store.AppRecordStore;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import midlet.MkBookApp;

/**
 * Acts as the LoadCallback whose deliver receives storage-loader results, as the Runnable run by
 * the refresh thread the constructor starts, and as the CommandListener for the property form and
 * the dialog answers handled in commandAction.
 */
public final class DownloadScreen extends Widget implements LoadCallback, Runnable, CommandListener {
    private static Command cancelCommand;
    /**
     * Public flag read by onBack and by the okCommand branch of commandAction. Whichever of those
     * runs first while it is set clears it, sets state to 1 (which makes paint draw nothing) and
     * gives StorageManager task 0.
     */
    public boolean stopRequested;
    private static Command okCommand;
    private boolean promptDone;
    /**
     * Static flag set by showSavePathPrompt while the current folder is shown. Back in onBack only
     * clears it; the left soft key, or okCommand in commandAction, also removes every task and
     * resets the selection.
     */
    private static boolean cancelPending;
    private static boolean permissionAsked;
    /**
     * Public flag polled by run(). While it is set, each tick tries to dispose worker 0 and clears
     * the flag once that worker is gone; onBack returns false at once while it is set.
     */
    public boolean releasing;
    /**
     * Set on the controller's download view by deliver when the loader reports status 7. The next
     * back or okCommand answer then hides the picker, drops its icons and, unless storagePicking
     * is set, starts the download held in bookUrl and bookTitle.
     */
    public boolean folderCreated;
    /**
     * True while the first prompt raised by addDownload is open; onBack, onLeftSoftKey and
     * commandAction each check it to know which question is being answered.
     */
    private static boolean permissionPromptPending;
    /**
     * True while the follow-up Alert raised from commandAction is open, after okCommand answered
     * the first prompt.
     */
    private static boolean permissionPromptAgain;
    /**
     * URL and title held between addDownload and beginDownload, so the download can start after a
     * prompt or the storage picker has been answered.
     */
    private String bookUrl;
    private String bookTitle;
    private Command saveCommand;
    /**
     * Set by showSavePathPrompt when the folder is being chosen on its own. While it is set,
     * creating the folder does not start a download, and onBack reopens the picker.
     */
    public static boolean storagePicking;
    public String[] statusTexts;
    /**
     * Wrapped into lines by the constructor through wrapHint, which then sets this field to null.
     */
    private String emptyHint;
    /**
     * Set by an UP or DOWN press, which also wakes the worker, and cleared by FIRE on the list or
     * picker; isBusy exposes it within the package.
     */
    private boolean busy;
    public DownloadManager manager;
    /**
     * Text of the dialog addDownload shows when AppConfig.askBeforeDownload is set.
     */
    private String permissionMessage = "\u90e8\u5206\u673a\u578b\u4f1a\u63d0\u793a\u201c\u5141\u8bb8\u5e94\u7528\u7a0b\u5e8fNovelPad\u8bfb\u53d6\u7528\u6237\u6570\u636e\uff1f\u201d\u6216\u201c\u5141\u8bb8\u5e94\u7528\u7a0b\u5e8fNovelPad\u7f16\u8f91\u7528\u6237\u6570\u636e\uff1f\u201d,\u8bf7\u9009\u62e9\u201c\u662f\u201d";
    public boolean refreshRequested;
    /**
     * paint draws only while this is 0. The constructor sets 0, and the stop paths in onBack and
     * commandAction set 1.
     */
    private int state = -1;
    private boolean running;
    /**
     * Milliseconds run() sleeps between ticks; the constructor sets 1000.
     */
    private long refreshDelay;
    /**
     * Switches the screen into storage-picker mode: paint, handleKey, the pointer handlers and
     * tick all branch on it.
     */
    private boolean storageMenuShown;
    private Image[] storageIcons;
    /**
     * Focused picker row, kept within 0 and 1 by handleKey. It is passed as the last argument of
     * StorageManager task 8, or as text in the FIRE load request.
     */
    private int storageIndex = 0;
    /**
     * Labels of the two picker rows; paint draws one row per entry.
     */
    private String[] storageNames = {"\u624b\u673a\u5b58\u50a8", "\u5b58\u50a8\u5361\u5b58\u50a8"};
    private String storagePrefix;
    private String folderCreatedPrefix;
    private DownloadWorker worker;
    /**
     * Counter read and advanced through the static helpers at the end of the class; an UP or DOWN
     * press that sets busy resets it to 0.
     */
    private int waitCount;
    private ItemList lineBuilder;
    /**
     * First guess at characters per wrapped line, viewWidth divided by cjkCharWidth; wrapHint then
     * shrinks or grows each line by measuring.
     */
    private int charsPerLine;
    /**
     * Vertical offset that centres a list icon in a text line; the constructor derives it from
     * downIcon's height.
     */
    private int iconOffsetY;
    /**
     * Index into manager.items of the focused row. A pointer event that hits no row or menu entry
     * sets it to -1, which FIRE and openDownloadedBook then ignore.
     */
    public int selected;
    /**
     * firstVisible and lastVisible bound, inclusively, the items paint draws; adjustWindow
     * recomputes them from the row heights.
     */
    private int firstVisible;
    private int lastVisible;
    private int altBigRowHeight;
    private int altRowHeight;
    /**
     * Item count cached by scrollTo; confirmDeleteTask reads this cached value.
     */
    private int itemCount;
    private static Font font;
    private int lineHeight = font.getHeight();
    private static int cjkCharWidth;
    private int nameScrollWidth;
    private int labelIndent;
    private int percentWidth;
    /**
     * Rows whose manager.slots entry is not -1 are two text lines tall plus 2 px, and the others
     * are one line plus 2 px; a 12 px font gives 26 and 14.
     */
    private int bigRowHeight = (lineHeight << 1) + 2;
    private int rowHeight = lineHeight + 2;
    /**
     * Top y of the list and of the picker header inside the widget.
     */
    private int listTop;
    private Image waitIcon;
    private Image overIcon;
    private Image downIcon;
    /**
     * Number of leading characters dropped from the focused title when it is drawn; run() advances
     * it and every arrow key resets it to 0.
     */
    private int textScroll;
    /**
     * Lines of the empty-list hint produced by wrapHint; paint draws them when manager.items is
     * empty.
     */
    private String[] lines;
    /**
     * Height available to list rows; adjustWindow fills it and paint clips rows to it.
     */
    private int viewHeight;
    private int viewWidth;
    private StringItem infoItem;
    private Form infoForm;
    private TextField inputField;
    /**
     * -1 gives focus to the list, and 0 to 5 index menuItems. UP from entry 0 returns it to -1.
     */
    private int menuIndex;
    /**
     * Counts DOWN presses that moved past the last item when the list and menu do not fit; UP
     * presses above the window count it back down.
     */
    private int menuPage;
    /**
     * Either 4 or 5, chosen in the constructor; handleKey caps menuPage at this value.
     */
    private int menuColumns;
    /**
     * Label and URL pairs. Entry 0 has an empty URL and is drawn on its own line; entries 1 to 5
     * are drawn two rows lower, separated by bars and wrapped by width.
     */
    private final String[][] menuItems = {{"[\u8fd4\u56de\u7f51\u4e0a\u770b\u4e66]", ""},
            {"\u9996\u9875", new StringBuffer().append(AppConfig.baseUrl).append("book30/Auto?na=W_Page").toString()},
            {"\u5206\u7c7b", new StringBuffer().append(AppConfig.baseUrl).append("book30/Auto?na=Fenlei_Page").toString()},
            {"\u6392\u884c", new StringBuffer().append(AppConfig.baseUrl).append("book30/Auto?na=paihang1_Page").toString()},
            {"\u641c\u4e66", new StringBuffer().append(AppConfig.baseUrl).append("book30/Auto?na=search").toString()},
            {"\u7cbe\u54c1\u5bfc\u8bfb", new StringBuffer().append(AppConfig.baseUrl).append("book30/Auto?na=Guide_Page").toString()}};
    /**
     * Pointer press state. onPointerPressed records the hit index, and onPointerReleased acts only
     * when the release finds that same index still focused.
     */
    private boolean pressed;
    private int pressedIndex;

    /**
     * Layout mode 0 keeps AppConfig.topBarHeight above the widget and pageCount more below it. Any
     * other mode fills the whole screen height.
     */
    public final void fitToScreen() {
        if( AppConfig.fullScreenMode == 0){
            this.y = AppConfig.topBarHeight;
            // Example: a 320 px screen with a 30 px top bar and a 40 px toolbar gives y 30 and
            // height 250.
            this.height = app.util.ScreenSwitcher.screenHeight- (AppConfig.topBarHeight + AppConfig.toolBarHeight );
        }else {
            this.y = 0;
            this.height = app.util.ScreenSwitcher.screenHeight;
        }

    }

    /**
     * Refits the window and moves the selection. Mode 0 goes to the top and selects item 0, 1
     * selects the next item, 2 and 5 refit from the current first row, and 3 and 4 jump to
     * selectedIndex. Nothing happens while the list is empty. Afterwards the window is clamped and
     * the selection is kept inside it.
     */
    public final synchronized void scrollTo(int mode, int selectedIndex) {
        // With no manager or item list nothing moves; itemCount is refreshed here for
        // confirmDeleteTask.
        if (this.manager != null && this.manager.items != null) {
            this.itemCount = this.manager.items.size();
            if (this.itemCount > 0) {
                switch(mode) {
                    case 0:
                        this.adjustWindow(0, this.itemCount);
                        this.selected = 0;
                        break;
                    case 1:
                        this.adjustWindow(this.firstVisible, this.itemCount);
                        if (this.selected < this.itemCount - 1) {
                            ++this.selected;
                        }
                        break;
                    case 2:
                        this.adjustWindow(this.firstVisible, this.itemCount);
                        break;
                    case 3:
                        this.adjustWindow(selectedIndex, this.itemCount);
                        this.selected = selectedIndex;
                        break;
                    case 4:
                        this.adjustWindow(selectedIndex, this.itemCount);
                        this.selected = selectedIndex;
                        break;
                    case 5:
                        this.adjustWindow(this.firstVisible, this.itemCount);
                }

                // These clamps pull the selection back inside the window. For example, mode 1 that
                // increments selected past lastVisible is brought back to lastVisible.
                if (this.firstVisible < 0) {
                    this.firstVisible = 0;
                }

                if (this.lastVisible > this.itemCount - 1) {
                    this.lastVisible = this.itemCount - 1;
                }

                if (this.selected < this.firstVisible) {
                    this.selected = this.firstVisible;
                }

                if (this.selected > this.lastVisible) {
                    this.selected = this.lastVisible;
                }

            }
        }
    }

    /**
     * Chooses the window starting at startIndex. It adds rows downward while they fit in
     * viewHeight, then, if more than one small row of space is left, adds rows above startIndex.
     * startIndex must be a valid index into manager.slots. A row whose slot is -1 counts
     * rowHeight, and any other row counts bigRowHeight.
     */
    private void adjustWindow(int startIndex, int itemCount) {
        int totalHeight;
        int maxHeight = this.viewHeight;
        int newLast = startIndex;
        if (this.manager.slots[newLast] == -1) {
            totalHeight = this.rowHeight;
        } else {
            totalHeight = this.bigRowHeight;
        }

        // Extend the window downwards while rows still fit
        while (totalHeight < maxHeight && newLast < itemCount - 1) {
            ++newLast;
            if (this.manager.slots[newLast] == -1) {
                totalHeight += this.rowHeight;
            } else {
                totalHeight += this.bigRowHeight;
            }

            // The row that crossed viewHeight is dropped again, so only whole rows are shown.
            // Example: with viewHeight 60 and 14 px rows the total goes 14, 28, 42, 56, then 70
            // overflows, so four rows from startIndex fit.
            if (totalHeight > maxHeight) {
                --newLast;
                break;
            }
        }

        this.lastVisible = newLast;
        // Fill remaining space by moving the first row upwards
        if (maxHeight - totalHeight > this.rowHeight) {
            while(totalHeight < maxHeight && startIndex > 0) {
                --startIndex;
                if (this.manager.slots[startIndex] == -1) {
                    totalHeight += this.rowHeight;
                } else {
                    totalHeight += this.bigRowHeight;
                }

                if (totalHeight > maxHeight) {
                    ++startIndex;
                    break;
                }
            }
        }

        this.firstVisible = startIndex;
        // Keeps selected inside the list after items were removed.
        if (this.selected >= itemCount) {
            this.selected = itemCount - 1;
        }

        // When selected still lies below the window and is not the last item, the window restarts
        // one row lower and is measured again. Each call moves the start by one, so the recursion
        // ends at the selection or at the end of the list.
        if (this.selected > this.lastVisible && this.selected < itemCount - 1 && this.firstVisible + 1 < itemCount) {
            this.adjustWindow(this.firstVisible + 1, itemCount);
        }

    }

    /**
     * Draws a two-line row: icon and title on the first line with the percentage right-aligned,
     * and the item's summary on the second. The fill and focus colour are used only while
     * menuIndex is -1, so a focused menu entry leaves the row unhighlighted.
     */
    private void drawDownloadingItem(Graphics g, int rowX, int rowY, int rowH, ChapterDownload item, boolean selected) {
        // Highlight the selected row
        if (selected && menuIndex == -1) {
            g.setColor(AppConfig.focusFillColor);
            g.fillRect(0, rowY + 1, viewWidth, rowH - 2);
            g.setColor(AppConfig.focusTextColor);
        } else {
            g.setColor(AppConfig.linkColor);
        }
        g.drawImage(downIcon, 1, rowY + iconOffsetY + 1, Graphics.LEFT | Graphics.TOP);

        // Progress text, right-aligned
        g.drawString(item.getPercent(), viewWidth, rowY, Graphics.RIGHT | Graphics.TOP);

        // Title (scrollable for selected row)
        int textLeft = labelIndent + 1;
        // textRight is used as the clip width, not as an x position. Example: viewWidth 234,
        // labelIndent 14 and percentWidth 24 give a 192 px wide title area from x 15, so the title
        // cannot overdraw the percentage.
        int textRight = viewWidth - labelIndent - percentWidth - 4;
        g.setClip(textLeft, rowY + 1, textRight, lineHeight);
        if (selected) {
            // textScroll comes from run(), which drops one more leading character per tick until
            // the rest fits.
            g.drawString(item.title.substring(textScroll), textLeft + 1, rowY + 1, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString(item.title, textLeft + 1, rowY + 1, Graphics.LEFT | Graphics.TOP);
        }
        // Restores the list clip set by paint before the second line is drawn.
        g.setClip(0, listTop, viewWidth, viewHeight);

        // Status message on the second line, left-aligned
        g.drawString(item.getSummary(viewWidth, font), 0, rowY + lineHeight + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a one-line row for an item with slot -1: the over icon when the item reports complete,
     * the wait icon otherwise, then the percentage and the clipped title as in
     * drawDownloadingItem, but without a summary line.
     */
    private void drawFinishedItem(Graphics g, int rowX, int rowY, int rowH, ChapterDownload item, boolean selected) {
        // Highlight the selected row
        if (selected && menuIndex == -1) {
            g.setColor(AppConfig.focusFillColor);
            g.fillRect(0, rowY + 1, viewWidth, rowH - 2);
            g.setColor(AppConfig.focusTextColor);
        } else {
            g.setColor(AppConfig.linkColor);
        }
        if (item.isComplete()) {
            g.drawImage(overIcon, 1, rowY + iconOffsetY + 1, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(waitIcon, 1, rowY + iconOffsetY + 1, Graphics.LEFT | Graphics.TOP);
        }

        // Progress text, right-aligned
        g.drawString(item.getPercent(), viewWidth, rowY + 1, Graphics.RIGHT | Graphics.TOP);

        // Title (scrollable for selected row)
        int textLeft = labelIndent + 1;
        int textRight = viewWidth - labelIndent - percentWidth - 4;
        g.setClip(textLeft, rowY + 1, textRight, lineHeight);
        if (selected) {
            g.drawString(item.title.substring(textScroll), textLeft + 1, rowY + 1, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString(item.title, textLeft + 1, rowY + 1, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, listTop, viewWidth, viewHeight);
    }

    public final int getMenuIndex() {
        return this.menuIndex;
    }

    /**
     * Returns focus from the menu to the list and forgets any menu paging.
     */
    public final void resetMenuIndex() {
        this.menuIndex = -1;
        this.menuPage = 0;
    }

    /**
     * Builds the layout from the static font and AppConfig, wraps the empty-list hint, starts the
     * refresh thread, creates the manager and worker, and loads the three row icons.
     */
    public DownloadScreen(int unusedX, int unusedY, int y, int width, int height) {
        super(1, 0, y, width, height);
        String[] updateLabels = {"\u6b63\u5728\u66f4\u65b0", "\u7ae0\u8282\u4fe1\u606f"};
        this.statusTexts = new String[]{"\u6b63\u5728\u6682\u505c", "\u5f53\u524d\u4e0b\u8f7d"};
        this.emptyHint = "下载列表为空,可在书籍简介页选择”全本下载”下载阅读。";
        // running keeps run() looping and must be true before the thread below starts.
        this.running = true;

        this.busy = false;
        this.waitCount = 0;
        this.saveCommand = new Command("\u4fdd\u5b58", Command.OK, 1);
        this.stopRequested = false;
        this.storagePrefix = "\u5f53\u524d\u5b58\u50a8\u6587\u4ef6\u5939\u662f\uff1a";
        this.worker = null;
        this.folderCreatedPrefix = "\u521b\u5efa\u5b58\u50a8\u6587\u4ef6\u5939\u6210\u529f\uff0c\u4e0b\u8f7d\u4e66\u76ee\u4fdd\u5b58\u5728\uff1a";
        this.menuIndex = -1;
        this.pressedIndex = -1;
        this.state = 0;
        this.refreshDelay = 1000L;
        this.selected = 0;
        this.altBigRowHeight = (lineHeight << 1) + 2;
        this.altRowHeight = lineHeight + 2;
        this.viewHeight = AppConfig.viewHeight;
        // viewWidth is set before wrapHint, which measures against it.
        this.viewWidth = ScreenSwitcher.screenWidth - 6;
        this.listTop = 4;
        this.labelIndent = 14;
        this.percentWidth = font.stringWidth("234%");
        // Width left for the title. run() scrolls the name while the remaining text is
        // wider than this.
        this.nameScrollWidth = this.viewWidth - this.labelIndent - this.percentWidth - 3;
        this.wrapHint(this.emptyHint);
        // The thread can tick before manager is assigned below. run() checks manager for null
        // before its scroll step, and releasing is still false at this point.
        new Thread(this).start();
        if (this.manager == null) {
            this.manager = new DownloadManager(this);
        }

        if (this.worker == null) {
            this.worker = new DownloadWorker(this);
        }

        if (this.waitIcon == null) {
            this.waitIcon = ImageUtil.loadImage("/Skin/down/wait.png");
        }

        if (this.overIcon == null) {
            this.overIcon = ImageUtil.loadImage("/Skin/down/over.png");
        }

        if (this.downIcon == null) {
            this.downIcon = ImageUtil.loadImage("/Skin/down/down.png");
        }

        // Example: lineHeight 14 and a 10 px icon give an offset of 2. All three icons are placed
        // with this offset.
        this.iconOffsetY = (this.lineHeight - this.downIcon.getHeight()) / 2;
        // Uses 5 menu columns when the one-line menu text plus the 12 px margin is wider than
        // AppConfig.viewWidth, the same limit used for menu wrapping. Otherwise it uses 4.
        if (12 + font.stringWidth("\u9996\u9875 | \u5206\u7c7b | \u6392\u884c | \u641c\u4e66 | \u7cbe\u54c1\u5bfc\u8bfb") > AppConfig.viewWidth) {
            this.menuColumns = 5;
        } else {
            this.menuColumns = 4;
        }
    }

    /**
     * An empty or null URL only refits the list to the top. With caching enabled, a prompt is
     * shown first and the download continues from whichever handler answers it. AppConfig.saveBookPath
     * holds the storage folder; when it is set the download starts at once, otherwise the storage
     * picker opens.
     */
    public final void addDownload(String url, String title) {
        if (url != null && !url.equals("")) {
            this.bookUrl = url;
            this.bookTitle = title;
            // The method returns once the dialog is shown. The answer comes back through onBack,
            // onLeftSoftKey or commandAction, which continue through resumeAfterPrompt.
            if (AppConfig.askBeforeDownload) {
                permissionPromptPending = true;
                MkBookApp.controller.showDialog(this.permissionMessage, "\u786e\u5b9a", "\u4e0d\u518d\u63d0\u793a", (byte)100, (byte)101, null);
                return;
            }

            // A stored folder lets the download start at once. Without one the picker opens, and
            // the download waits until deliver reports a created folder and that dialog is
            // answered.
            if (AppConfig.saveBookPath != null && !AppConfig.saveBookPath.equals("")) {
                permissionPromptPending = false;
                this.beginDownload();
                return;
            }

            this.showStoragePicker();
            return;
        }

        // A null or empty URL adds nothing and only returns the list to the top.
        this.scrollTo(0, -1);
    }

    /**
     * Continues a download after a prompt was answered, using the same folder check as
     * addDownload.
     */
    private void resumeAfterPrompt() {
        if (AppConfig.saveBookPath != null && !AppConfig.saveBookPath.equals("")) {
            permissionPromptPending = false;
            this.beginDownload();
        } else {
            this.showStoragePicker();
        }
    }

    /**
     * Adds the held URL and title to the manager. When the manager declines, the list goes back to
     * the top with item 0 selected. When it accepts and the window is at the top,
     * manager.currentIndex is selected and the window is refitted in place. With the window
     * scrolled, the selection is left as it is.
     */
    private void beginDownload() {
        if (this.manager == null) {
            this.manager = new DownloadManager(this);
        }

        for(int retry = 0; retry < 1; ++retry) {
            if (!this.manager.addDownload(this.bookUrl, this.bookTitle)) {
                this.selected = 0;
                this.scrollTo(0, -1);
            } else if (this.firstVisible == 0) {
                this.selected = this.manager.currentIndex;
                this.scrollTo(5, 0);
            }
        }

    }

    /**
     * Nulls both picker icons but keeps the array. Callers clear storageMenuShown first, so paint
     * and the hit test never read the empty slots, and showStoragePicker allocates a fresh array.
     */
    private void clearImageCache() {
        if (this.storageIcons != null) {
            for(int i = 0; i < this.storageIcons.length; ++i) {
                this.storageIcons[i] = null;
            }
        }

    }

    // Wraps the text into lines that fit the view width
    private void wrapHint(String text) {
        if (text != null) {
            this.lineBuilder = new ItemList();
            // Each line starts from a guess of charsPerLine characters, which is then corrected by
            // measuring with font.
            this.charsPerLine = this.viewWidth /cjkCharWidth;
            int start = 0;
            int end = 0;
            int paraLength = text.length();

            while (end < paraLength) {
                boolean fits = true;
                int lineEnd;
                if (start + this.charsPerLine >= paraLength) {
                    lineEnd = paraLength;
                } else {
                    lineEnd = start + this.charsPerLine;
                }

                // A guess that is too wide is shortened one character at a time and is then not
                // grown again.
                while (font.stringWidth(text.substring(start, lineEnd)) > this.viewWidth) {
                    --lineEnd;
                    fits = false;
                }

                if (fits) {
                    // A guess that fits grows one character at a time while it stays narrower than
                    // viewWidth. The loop stops on the first end whose width reaches viewWidth,
                    // and the decrement below steps back to the last narrower end; at the end of
                    // the text the extra increment cancels that decrement. Example: viewWidth 100
                    // and 12 px characters give a guess of 8 (96 px); 9 characters measure 108, so
                    // the line keeps 8.
                    for(; font.stringWidth(text.substring(start, lineEnd)) < this.viewWidth; ++lineEnd) {
                        if (lineEnd >= paraLength) {
                            ++lineEnd;
                            break;
                        }
                    }

                    --lineEnd;
                }

                // Each line starts where the previous one ended, so no characters are dropped or
                // repeated.
                end = lineEnd;
                this.lineBuilder.add(text.substring(start, end));
                start = end;
            }

            int lineCount = this.lineBuilder.size();
            this.lines = new String[lineCount];

            for(int i = 0; i < lineCount; ++i) {
                this.lines[i] = this.lineBuilder.get(i).toString();
            }

            // Only lines is kept for paint; the builder and the source text are released.
            this.lineBuilder = null;
            this.emptyHint = null;
        }
    }

    /**
     * Key handler. UP or LEFT move up, DOWN or RIGHT move down, FIRE selects, and the codes held in
     * AppConfig.noKey and AppConfig.releasedKey confirm and go back. A press of UP or DOWN
     * while not busy also wakes the worker. busy is cleared again by a select press.
     */
    public final void handleKey(int action) {
        int count;
        // Only the first UP or DOWN while not busy wakes the worker. notify is called inside a
        // block synchronized on the worker because Java requires the caller to hold that monitor.
        if ((action == Canvas.UP || action == Canvas.DOWN) && !this.busy) {
            this.waitCount = 0;
            this.busy = true;
            synchronized(this.worker) {
                this.worker.notify();
            }
        }

        if ((action == Canvas.UP || action == Canvas.LEFT) || (action == Canvas.DOWN || action == Canvas.RIGHT)) {

            if (action == Canvas.UP || action == Canvas.LEFT) {
                this.textScroll = 0;
                if (this.storageMenuShown) {
                    // The picker has two rows, so its index stays within 0 and 1.
                    this.storageIndex = --this.storageIndex < 0 ? 0 : this.storageIndex;
                    return;
                }

                // With a menu entry focused, UP moves to the previous entry; from entry 0 it
                // reaches -1 and focus returns to the list.
                if (this.menuIndex != -1) {
                    --this.menuIndex;
                    return;
                }

                --this.selected;
                if (this.selected < 0) {
                    this.selected = 0;
                }

                // Moving above the window shifts it up one row. While menuPage is above 0, that
                // press only counts menuPage down and leaves lastVisible alone, matching the DOWN
                // presses that shifted the window past the last item.
                if (this.selected < this.firstVisible) {
                    --this.firstVisible;
                    if (this.menuPage > 0) {
                        --this.menuPage;
                        return;
                    }

                    --this.lastVisible;
                }

                return;
            }

            if (action == Canvas.DOWN || action == Canvas.RIGHT) {
                this.textScroll = 0;
                if (this.storageMenuShown) {
                    this.storageIndex = ++this.storageIndex > 1 ? 1 : this.storageIndex;
                    return;
                }

                // Inside the list, DOWN on the last visible row shifts the window down one row
                // without changing selected; anywhere else it moves the selection down.
                if (this.selected < this.manager.items.size() - 1) {
                    if (this.selected >= this.lastVisible) {
                        ++this.firstVisible;
                        ++this.lastVisible;
                        return;
                    }

                    ++this.selected;
                    return;
                }

                // Past the last item, DOWN leads into the menu. When the items plus menuColumns
                // reach the number of small rows that fit in viewHeight, the first presses scroll
                // the window, up to menuColumns of them, and menuIndex advances only when menuPage
                // is 2 or more but not 3. Example: viewHeight 140 and rowHeight 14 give 10 rows,
                // and 6 items with 4 menu columns reach 10, so this branch applies.
                count = this.manager.items.size();
                if (count + this.menuColumns >= this.viewHeight / this.rowHeight) {
                    if (this.menuPage < this.menuColumns) {
                        ++this.firstVisible;
                        ++this.menuPage;
                    }

                    if (this.menuPage <= 1 || this.menuPage == 3) {
                        return;
                    }

                    ++this.menuIndex;
                    if (this.menuIndex < this.menuItems.length - 1) {
                        return;
                    }

                    this.menuIndex = this.menuItems.length - 1;
                    return;
                }

                // When everything fits, each press moves straight to the next menu entry and stops
                // at the last one.
                ++this.menuPage;
                ++this.menuIndex;
                if (this.menuIndex < this.menuItems.length - 1) {
                    return;
                }

                this.menuIndex = this.menuItems.length - 1;
                return;
            }
        } else if (action == Canvas.FIRE) {
            if (this.menuIndex == -1 || this.storageMenuShown) {
                this.busy = false;
                if (this.storageMenuShown) {
                    // Confirms the focused picker row by handing a type 11 request, with
                    // storageIndex as its text, to the file loader; the result comes back to
                    // deliver.
                    FileLoader.getInstance().load(new LoadRequest((byte)11, "" + this.storageIndex, 0L, null, this));
                    return;
                }

                // Nothing is selectable until the manager has slots.
                if (this.manager.slots == null || this.manager.slots.length == 0) {
                    return;
                }

                // A missed tap leaves no row selected, and then select does nothing.
                if (this.selected < 0) {
                    return;
                }

                // A row with slot -1 is resumed unless it is already complete; a row holding a
                // slot is paused.
                if (this.manager.slots[this.selected] == -1) {
                    if (((ChapterDownload)this.manager.items.get(this.selected)).isComplete()) {
                        return;
                    }

                    this.manager.resumeWorker(this.selected);
                    return;
                }

                this.manager.pauseWorker(this.selected);
                return;
            }

            // Menu entry 0 has no URL. It leaves the menu and the download list, while every
            // other entry leaves the list and opens its URL.
            if (this.menuIndex != 0) {
                MkBookApp.controller.leaveDownloads();
                MkBookApp.controller.bookView.openLink(menuItems[menuIndex][1], false);
                return;
            }

            // Entry 0 also clears the menu focus, so the list has focus on the next visit.
            this.resetMenuIndex();
            MkBookApp.controller.leaveDownloads();
            StorageManager.reset();
        } else {
            // In the picker this key gives StorageManager task 8 with the focused row, as a
            // pointer release on a picker row does; elsewhere it does nothing.
            if (action == AppConfig.noKey) {
                if (this.storageMenuShown) {
                    StorageManager.getInstance().setTask(8, null, null, null, this.storageIndex);
                    return;
                }

                return;
            }

            // Acts as back. It closes the picker first. Otherwise it cancels loading when the
            // network flag was set, or else leaves the download list.
            if (action == AppConfig.releasedKey) {
                if (this.storageMenuShown) {
                    this.storageMenuShown = false;
                    storagePicking = false;
                    return;
                }

                if (AppConfig.isConnecting) {
                    AppConfig.isConnecting = false;
                    MkBookApp.controller.dirty = true;
                    MkBookApp.controller.resetLoad();
                    return;
                }

                MkBookApp.controller.leaveDownloads();
                StorageManager.reset();
                return;
            }
        }

    }

    /**
     * Handles the back answer of whichever dialog is open. The flags are checked in a fixed order
     * and the first one set decides; only the first-prompt branch returns true.
     */
    public final boolean onBack() {
        // While worker 0 is being released, back does nothing.
        if (this.releasing) {
            return false;
        }

        StorageManager.errorShown = false;
        // Back on the current-folder dialog only closes it, and the tasks stay.
        if (cancelPending) {
            cancelPending = false;
            return false;
        }

        // The folder-created dialog: hide the picker, then start the held download unless the
        // picker was opened from showSavePathPrompt.
        if (this.folderCreated) {
            this.storageMenuShown = false;
            this.folderCreated = false;
            this.clearImageCache();
            if (storagePicking) {
                storagePicking = false;
            } else {
                this.beginDownload();
            }
        } else {
            if (this.stopRequested) {
                this.stopRequested = false;
                this.state = 1;
                StorageManager.getInstance().setTask(0, null, null, null, -1);
                return false;
            }

            // Back on the first prompt turns askBeforeDownload off, saves that setting as false
            // under aboutdownload, and continues with the download.
            if (permissionPromptPending) {
                permissionPromptPending = false;
                AppConfig.askBeforeDownload = false;
                AppRecordStore.getInstance().saveSetting("aboutdownload", 1, 4, (byte)0, 0, null, null, false);
                this.resumeAfterPrompt();
                return true;
            }

            // Back on the follow-up Alert also turns the prompt off and continues, but returns
            // false.
            if (permissionPromptAgain) {
                permissionPromptAgain = false;
                AppConfig.askBeforeDownload = false;
                AppRecordStore.getInstance().saveSetting("aboutdownload", 1, 4, (byte)0, 0, null, null, false);
                this.resumeAfterPrompt();
            } else if (storagePicking) {
                this.showStoragePicker();
            }
        }

        return false;
    }

    /**
     * Left soft key answer. On the current-folder dialog it removes every task and returns the
     * list to the top; on either prompt it keeps askBeforeDownload true, saves that, and continues
     * the download.
     */
    public final boolean onLeftSoftKey() {
        StorageManager.errorShown = false;
        if (cancelPending) {
            cancelPending = false;
            this.manager.removeAll();
            StorageManager.downloadingBook = null;
            this.selected = 0;
            this.scrollTo(0, -1);
        } else if (permissionPromptAgain) {
            permissionPromptAgain = false;
            AppConfig.askBeforeDownload = true;
            this.resumeAfterPrompt();
            AppRecordStore.getInstance().saveSetting("aboutdownload", 1, 4, (byte)0, 0, null, null, true);
        } else if (permissionPromptPending) {
            permissionPromptPending = false;
            AppConfig.askBeforeDownload = true;
            AppRecordStore.getInstance().saveSetting("aboutdownload", 1, 4, (byte)0, 0, null, null, true);
            this.resumeAfterPrompt();
        }

        return false;
    }

    public final int getItemCount() {
        return this.manager.items.size();
    }

    /**
     * Opens the focused item's book file in the reader. The path is saveBookPath, then the title
     * passed through FileNameUtil.toFileName, then the .3gtxt extension. A -1 selection or an
     * empty list opens nothing.
     */
    public final void openDownloadedBook() {
        if (this.manager.items.size() != 0 && this.selected >= 0) {
            String itemName = ((ChapterDownload)this.manager.items.get(this.selected)).title;
            String filePath = new StringBuffer().append(AppConfig.saveBookPath).append(FileNameUtil.toFileName(itemName)).append(".3gtxt").toString();
            // The shelf row is named as a scan names it: the file's name with its extension.
            itemName = filePath.substring(filePath.lastIndexOf('/') + 1);
            MkBookApp.controller.startReader();
            MkBookApp.controller.getBookReader().openFile(filePath, itemName);

        }
    }

    /**
     * True only when the focused title equals StorageManager.downloadingBook. Any exception while
     * looking it up, such as a null title, gives false.
     */
    public final boolean isSelectedDownloading() {
        try {
            String name = ((ChapterDownload)this.manager.items.get(this.selected)).title;
            if (!name.equals(StorageManager.downloadingBook)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public final void pauseSelected() {
        this.manager.pauseWorker(this.selected);
    }

    public final void confirmDeleteTask() {
        // itemCount is the value cached by the last scrollTo call; while it is 0 no dialog is
        // shown.
        if (this.itemCount == 0) {
            return;
        } else {
            MkBookApp.controller.showDialog("\u786e\u5b9a\u8981\u5220\u9664\u4e0b\u8f7d\u4efb\u52a1?", "\u786e\u5b9a", "\u53d6\u6d88", (byte)102, (byte)10, null);
        }
    }

    public final void removeSelectedTask() {
        this.manager.removeWorker(this.selected);
    }

    /**
     * Gives StorageManager task 3 for the focused item's title and folder; the last argument is -1
     * when the item has a file and 0 otherwise.
     */
    public final void deleteSelected() {
        if (this.manager.items != null && this.manager.items.size() != 0) {
            StorageManager.getInstance();
            if (((ChapterDownload)this.manager.items.get(this.selected)).hasFile) {
                StorageManager.getInstance().setTask(3, ((ChapterDownload)this.manager.items.get(this.selected)).title, ((ChapterDownload)this.manager.items.get(this.selected)).saveFolder, null, -1);
                return;
            } else {
                StorageManager.getInstance().setTask(3, ((ChapterDownload)this.manager.items.get(this.selected)).title, ((ChapterDownload)this.manager.items.get(this.selected)).saveFolder, null, 0);
                return;
            }
        }
    }

    public final void removeAllTasks() {
        cancelPending = false;
        this.manager.removeAll();
        StorageManager.downloadingBook = null;
        this.selected = 0;
        // Zeroing the window before scrollTo mode 0 makes the refit start from the first row.
        this.firstVisible = 0;
        this.lastVisible = 0;
        this.scrollTo(0, -1);
    }

    /**
     * Builds a form with the focused item's title, folder, status and downloaded size, or a single
     * notice when there is no valid selection. Its okCommand is handled in commandAction, which
     * closes the form.
     */
    public final void showTaskProperties() {
        this.infoForm = new Form("\u4efb\u52a1\u5c5e\u6027");
        if (this.manager.items != null) {
            if (this.selected >= 0 && this.selected < this.manager.items.size()) {
                this.infoItem = new StringItem("\u6587\u4ef6\u540d\uff1a\n", new StringBuffer().append(((ChapterDownload)this.manager.items.get(this.selected)).title).append("\n").toString());
                this.infoForm.append(this.infoItem);
                this.infoItem = null;
                // The folder is shown without its first 8 characters, the same cut applied to
                // saveBookPath in showSavePathPrompt and deliver.
                this.infoItem = new StringItem("\u4fdd\u5b58\u8def\u5f84\uff1a\n", new StringBuffer().append(((ChapterDownload)this.manager.items.get(this.selected)).saveFolder.substring(8)).append("\n").toString());
                this.infoForm.append(this.infoItem);
                this.infoItem = null;
                this.infoItem = new StringItem("\u72b6\u6001\uff1a\n", new StringBuffer().append(((ChapterDownload)this.manager.items.get(this.selected)).getStatus()).append("\n").toString());
                this.infoForm.append(this.infoItem);
                this.infoItem = null;
                // Integer division, so 5000 bytes show as 4K.
                this.infoItem = new StringItem("\u6587\u4ef6\u5927\u5c0f\uff08\u5df2\u4e0b\u8f7d\uff09\uff1a\n", new StringBuffer().append(((ChapterDownload)this.manager.items.get(this.selected)).downloadedBytes / 1024L).append("K").append("\n").toString());
                this.infoForm.append(this.infoItem);
                this.infoItem = null;
            } else {
                this.infoItem = new StringItem("\u4efb\u52a1\u5c5e\u6027", "\u65e0\u6cd5\u5f97\u5230\u76f8\u5e94\u4fe1\u606f");
                this.infoForm.append(this.infoItem);
                this.infoItem = null;
            }
        } else {
            this.infoItem = new StringItem("\u4efb\u52a1\u5c5e\u6027", "\u65e0\u6cd5\u5f97\u5230\u76f8\u5e94\u4fe1\u606f");
            this.infoForm.append(this.infoItem);
            this.infoItem = null;
        }

        this.infoForm.addCommand(okCommand);
        this.infoForm.setCommandListener(this);
        ScreenSwitcher.show(this.infoForm);
    }

    /**
     * Marks the picker as opened for choosing a folder. With a folder already stored, a dialog
     * shows it and cancelPending routes its answer; otherwise the picker opens at once and the
     * controller screen is shown.
     */
    public final void showSavePathPrompt() {
        storagePicking = true;
        if (AppConfig.saveBookPath != null && !AppConfig.saveBookPath.equals("")) {
            cancelPending = true;
            MkBookApp.controller.showDialog(new StringBuffer().append(this.storagePrefix).append(AppConfig.saveBookPath.substring(8)).toString(), "", "\u8fd4\u56de", (byte)9, (byte)126, null);
        } else {
            this.showStoragePicker();
            ScreenSwitcher.show(MkBookApp.controller);
        }
    }

    /**
     * A fresh array is made on each call, so both null checks always pass. Slot 0 holds the icon
     * for unfocused rows and slot 1 the icon for the focused row.
     */
    public final void showStoragePicker() {
        this.storageMenuShown = true;
        this.storageIcons = new Image[2];
        if (this.storageIcons[0] == null) {
            this.storageIcons[0] = SkinCache.arrow2;
        }

        if (this.storageIcons[1] == null) {
            this.storageIcons[1] = SkinCache.arrow1;
        }

    }

    public final boolean isStoragePickerShown() {
        return this.storageMenuShown;
    }

    /**
     * Refresh thread that ticks every refreshDelay ms. While releasing is set, it waits until
     * worker 0's writer has closed its file (or it has none), then releases that worker, decrements
     * activeCount and closes the popup. Exceptions are swallowed so the loop keeps running.
     */
    public final void run() {
        while(this.running) {
            try {
                if (this.releasing) {
                    // The worker is disposed only once its writer reports ready or it has no
                    // writer; until then each tick tries again.
                    if (this.manager.workers[0] != null) {
                        if (this.manager.workers[0].writer != null) {
                            if (this.manager.workers[0].writer.isReady()) {
                                this.manager.workers[0].dispose();
                                this.manager.workers[0] = null;
                                // activeCount drops by one for the released worker.
                                --this.manager.activeCount;
                                this.releasing = false;
                                MkBookApp.controller.closePopupIfOpen();
                            }
                        } else {
                            this.manager.workers[0].dispose();
                            this.manager.workers[0] = null;
                            --this.manager.activeCount;
                            this.releasing = false;
                            MkBookApp.controller.closePopupIfOpen();
                        }
                    } else {
                        this.releasing = false;
                        MkBookApp.controller.closePopupIfOpen();
                    }
                }

                // Scroll the name of the selected item when it is too long
                if (this.manager != null && this.manager.items != null && this.manager.items.size() > 0) {
                    try {
                        if (this.selected >= 0 && this.selected < this.manager.items.size()) {
                            ChapterDownload item = (ChapterDownload)this.manager.items.get(this.selected);

                            try {
                                if (item != null) {
                                    String name = item.title;
                                    // While the rest of the title is wider than nameScrollWidth,
                                    // one more character is dropped each tick; once it fits,
                                    // scrolling restarts at 0. Example: for a 20-character title
                                    // of 12 px characters and a 180 px width, textScroll climbs to
                                    // 5, where the remaining 180 px fits, and the next tick resets
                                    // it.
                                    if (font.stringWidth(name.substring(this.textScroll)) > this.nameScrollWidth) {
                                        ++this.textScroll;
                                    } else {
                                        this.textScroll = 0;
                                    }
                                }
                            } catch (RuntimeException e) {
                                // A textScroll beyond the title's length makes substring throw,
                                // and it is then reset.
                                this.textScroll = 0;
                            }
                        }
                    } catch (Exception e) {
                        this.textScroll = 0;
                    }
                }

                // The loop ends only when running becomes false.
                Thread.sleep(this.refreshDelay);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles the property and settings forms when the displayable is infoForm, and treats a null
     * displayable as the answer to one of this screen's dialogs. okCommand and cancelCommand share
     * a type and a priority, so they are told apart by identity.
     */
    public final void commandAction(Command command, Displayable displayable) {
        int value;
        if (displayable != null && displayable == this.infoForm) {
            if (command == this.saveCommand) {
                // Values below 1 are raised to 1 before being saved and applied as
                // AppConfig.maxDownloads.
                value = Integer.parseInt(this.inputField.getString());
                if (value < 1) {
                    value = 1;
                }

                AppRecordStore.getInstance().saveSetting("aboutdownload", 3, 1, (byte)0, value, null, null, false);
                AppConfig.maxDownloads = value;
                ScreenSwitcher.show(MkBookApp.controller);
                this.infoForm.deleteAll();
                this.infoForm = null;
                this.inputField.delete(0, this.inputField.getString().length());
                this.inputField = null;
            }

            if (command == cancelCommand) {
                ScreenSwitcher.show(MkBookApp.controller);
                this.infoForm.deleteAll();
                this.infoForm = null;
                this.inputField.delete(0, this.inputField.getString().length());
                this.inputField = null;
            }

            if (command == okCommand) {
                ScreenSwitcher.show(MkBookApp.controller);
                this.infoForm.deleteAll();
                this.infoForm = null;
                return;
            }
        }

        // On the current-folder dialog, okCommand removes every task and cancelCommand only
        // returns; either one clears cancelPending.
        if (displayable == null) {
            if (cancelPending) {
                if (command == okCommand) {
                    this.manager.removeAll();
                    StorageManager.downloadingBook = null;
                    this.selected = 0;
                    ScreenSwitcher.show(MkBookApp.controller);
                } else if (command == cancelCommand) {
                    ScreenSwitcher.show(MkBookApp.controller);
                }

                cancelPending = false;
                return;
            }

            // The okCommand answers are checked in the same order as in onBack: folder created,
            // stop, then the prompts, then the picker.
            if (command == okCommand) {
                if (this.folderCreated) {
                    this.storageMenuShown = false;
                    this.folderCreated = false;
                    this.clearImageCache();
                    if (storagePicking) {
                        storagePicking = false;
                    } else {
                        this.beginDownload();
                    }

                    ScreenSwitcher.show(MkBookApp.controller);
                } else if (this.stopRequested) {
                    this.stopRequested = false;
                    this.state = 1;
                    StorageManager.getInstance().setTask(0, null, null, null, -1);
                    ScreenSwitcher.show(MkBookApp.controller);
                } else if (permissionPromptPending) {
                    permissionPromptPending = false;
                    permissionPromptAgain = true;
                    Alert promptAlert = new Alert(null);
                    promptAlert.setString("\u4e0b\u6b21\u662f\u5426\u7ee7\u7eed\u8be5\u63d0\u793a\uff1f");
                    promptAlert.addCommand(cancelCommand);
                    ScreenSwitcher.show(promptAlert);
                } else {
                    // OK on the follow-up keeps asking before downloads, saves that, and
                    // continues.
                    if (permissionPromptAgain) {
                        permissionPromptAgain = false;
                        AppConfig.askBeforeDownload = true;
                        this.resumeAfterPrompt();
                        AppRecordStore.getInstance().saveSetting("aboutdownload", 1, 4, (byte)0, 0, null, null, true);
                        ScreenSwitcher.show(MkBookApp.controller);
                        return;
                    }

                    if (storagePicking) {
                        this.showStoragePicker();
                        ScreenSwitcher.show(MkBookApp.controller);
                    } else {
                        ScreenSwitcher.show(MkBookApp.controller);
                    }
                }
            } else if (command == cancelCommand) {
                permissionPromptAgain = false;
                AppConfig.askBeforeDownload = false;
                AppRecordStore.getInstance().saveSetting("aboutdownload", 1, 4, (byte)0, 0, null, null, false);
                this.resumeAfterPrompt();
                ScreenSwitcher.show(MkBookApp.controller);
                return;
            }
        }

    }

    /**
     * Draws nothing unless state is 0. In picker mode it draws a header line and two option rows;
     * otherwise it draws the visible rows or the wrapped hint, followed by the link menu. Every
     * paint marks the controller dirty.
     */
    protected final void paint(Graphics g) {
        MkBookApp.controller.dirty = true;
        if (this.state == 0) {
            g.setFont(font);
            g.setColor(AppConfig.backgroundColor);
            g.fillRect(0, 0, this.width, this.height + 22);
            SkinCache.getInstance();
            if (this.storageMenuShown) {
                g.setClip(0, this.listTop, this.viewWidth, this.viewHeight);
                g.setColor(AppConfig.pageTextColor);
                g.drawString("\u8bf7\u9009\u62e9\u5b58\u50a8\u4f4d\u7f6e\uff1a", 4, this.listTop, Graphics.LEFT | Graphics.TOP);
                boolean hasIcons = false;
                int textX;
                if (this.storageIcons == null) {
                    textX = 4;
                } else {
                    hasIcons = true;
                    // Labels start 6 px right of the icon width when icons exist, and 4 px from
                    // the edge otherwise.
                    textX = this.storageIcons[0].getWidth() + 6;
                }

                // Row r sits at listTop plus (r + 1) lines plus 2 px, below the header; the hit
                // test uses the same positions. Example: listTop 4 and 12 px lines put the rows at
                // 18 and 30.
                for(int row = 0; row < this.storageNames.length; ++row) {
                    if (this.storageIndex == row) {
                        g.setColor(AppConfig.focusFillColor);
                        g.setClip(textX, this.listTop + row * this.lineHeight + this.lineHeight + 2, this.viewWidth - textX, this.lineHeight);
                        g.fillRect(textX, this.listTop + row * this.lineHeight + this.lineHeight + 2, this.viewWidth - textX, this.lineHeight);
                        g.setClip(0, this.listTop, this.viewWidth, this.viewHeight);
                        g.setColor(AppConfig.focusTextColor);
                        if (hasIcons) {
                            g.drawImage(this.storageIcons[1], 4, this.listTop + row * this.lineHeight + this.lineHeight + 2 + (this.lineHeight - this.storageIcons[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                        }

                        g.drawString(this.storageNames[row], textX, this.listTop + row * this.lineHeight + this.lineHeight + 2, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.setColor(AppConfig.linkColor);
                        if (hasIcons) {
                            g.drawImage(this.storageIcons[0], 4, this.listTop + row * this.lineHeight + this.lineHeight + 2 + (this.lineHeight - this.storageIcons[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                        }

                        g.drawString(this.storageNames[row], textX, this.listTop + row * this.lineHeight + this.lineHeight + 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
            } else {
                try {
                    if (this.manager != null && this.manager.items != null) {
                        int count = this.manager.items.size();
                        g.setFont(font);
                        g.setClip(0, this.listTop, this.viewWidth, this.viewHeight);
                        boolean hasBigRow = false;
                        if (count > 0) {
                            int rowY = this.listTop;

                            // Rows are stacked from firstVisible to lastVisible with the same
                            // heights adjustWindow used. updateHitSelection repeats this walk, so
                            // the two must change together. A row that throws is skipped without
                            // adding its height.
                            for(int index = this.firstVisible; index <= this.lastVisible; ++index) {
                                try {
                                    if (this.manager.slots[index] == -1) {
                                        if (this.selected == index) {
                                            this.drawFinishedItem(g, 0, rowY, this.rowHeight, (ChapterDownload)this.manager.items.get(index), true);
                                        } else {
                                            this.drawFinishedItem(g, 0, rowY, this.rowHeight, (ChapterDownload)this.manager.items.get(index), false);
                                        }

                                        rowY += this.rowHeight;
                                    } else {
                                        if (this.selected == index) {
                                            this.drawDownloadingItem(g, 0, rowY, this.bigRowHeight, (ChapterDownload)this.manager.items.get(index), true);
                                        } else {
                                            this.drawDownloadingItem(g, 0, rowY, this.bigRowHeight, (ChapterDownload)this.manager.items.get(index), false);
                                        }

                                        rowY += this.bigRowHeight;
                                        hasBigRow = true;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            int lineCount = this.lines.length;
                            int rowY = this.listTop;
                            g.setColor(AppConfig.pageTextColor);

                            // Hint lines are spaced one line plus 2 px apart.
                            for(int i = 0; i < lineCount; ++i) {
                                g.drawString(this.lines[i], 0, rowY, Graphics.LEFT | Graphics.TOP);
                                rowY += this.lineHeight + 2;
                            }
                        }

                        // menuY pushes the menu down one line when the hint has more than one
                        // line, and one more line when any two-line row was drawn;
                        // updateHitSelection computes the same offset.
                        int menuY = 0;
                        if (count <= 0 && this.lines.length > 1) {
                            menuY = this.lineHeight;
                        }

                        if (hasBigRow) {
                            menuY += this.lineHeight;
                        }

                        // The clip is widened to the whole screen, in the widget's own
                        // coordinates, so the menu can draw below viewHeight.
                        g.setClip(-super.x, -super.y, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
                        if (this.menuIndex == 0) {
                            g.setColor(AppConfig.focusFillColor);
                            // Entry 0 sits (window rows + 1) small rows down, counted with
                            // rowHeight whatever the actual row heights. Example: three visible
                            // rows, 14 px rows and menuY 0 put it at y 56, and the other entries
                            // at y 84.
                            g.fillRect(12, (this.lastVisible - this.firstVisible + 2) * this.rowHeight + menuY, font.stringWidth(this.menuItems[0][0]) + 2, this.lineHeight);
                            g.setColor(AppConfig.focusTextColor);
                        } else {
                            g.setColor(AppConfig.linkColor);
                        }

                        g.drawString(this.menuItems[0][0], 12, (this.lastVisible - this.firstVisible + 2) * this.rowHeight + menuY, Graphics.LEFT | Graphics.TOP);

                        // Remaining menu entries are laid out as "a | b | c", wrapping when too wide
                        int lineOffset = 0;
                        int column = 1;
                        // Column 1 starts at x 12. Later columns start at 12 plus the width of the
                        // previous label with its separator, plus lineOffset, which sums the
                        // label-and-separator widths drawn from the second column on. An entry
                        // whose right edge would pass AppConfig.viewWidth starts a new line one
                        // row lower.
                        for(int index = 1; index < this.menuItems.length; ++index) {
                            int itemX;
                            if (column == 1) {
                                itemX = 12;
                            } else if ((itemX = 12 + font.stringWidth(new StringBuffer().append(this.menuItems[index - 1][0]).append(" | ").toString())) + lineOffset + font.stringWidth(this.menuItems[index][0]) > AppConfig.viewWidth) {
                                itemX = 12;
                                menuY += this.rowHeight;
                                lineOffset = 0;
                                column = 1;
                            }

                            if (this.menuIndex == index) {
                                g.setColor(AppConfig.focusFillColor);
                                g.fillRect(itemX - 1 + lineOffset, (this.lastVisible - this.firstVisible + 4) * this.rowHeight + menuY, font.stringWidth(this.menuItems[index][0]) + 2, this.lineHeight);
                                g.setColor(AppConfig.focusTextColor);
                            } else {
                                g.setColor(AppConfig.linkColor);
                            }

                            g.drawString(this.menuItems[index][0], itemX + lineOffset, (this.lastVisible - this.firstVisible + 4) * this.rowHeight + menuY, Graphics.LEFT | Graphics.TOP);
                            // Every entry but the last is followed by a separator.
                            if (index != this.menuItems.length - 1) {
                                g.setColor(AppConfig.pageTextColor);
                                g.drawString(" | ", itemX + lineOffset + font.stringWidth(this.menuItems[index][0]), (this.lastVisible - this.firstVisible + 4) * this.rowHeight + menuY, Graphics.LEFT | Graphics.TOP);
                            }

                            if (column > 1) {
                                lineOffset += font.stringWidth(new StringBuffer().append(this.menuItems[index][0]).append(" | ").toString());
                            }

                            ++column;
                        }
                    }
                } catch (Exception e) {
                }
            }

            g.setClip(-super.x, -super.y, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
        }
    }

    /**
     * Requests a repaint on each tick except while the picker is shown, and always returns false.
     */
    public final boolean tick() {
        if (!this.storageMenuShown) {
            MkBookApp.controller.dirty = true;
        }

        return false;
    }

    /**
     * Reacts to loader results. Statuses 4, 8 and 9 show failure dialogs, 7 reports a created
     * folder, and any other status is ignored.
     */
    public final void deliver(BookFile file) {
        if (file == null) {
            return;
        }

        switch(file.status) {
            case 4:
                MkBookApp.controller.showDialog("操作失败！在提示“允许应用程序读取用户数据？”时请选择 “是”！", "", "返回", (byte)9, (byte)10, null);
                return;
            case 7:
                // The folder is shown without its first 8 characters. folderCreated is set on the
                // controller's download view, so the back or OK answer to this dialog starts the
                // held download unless storagePicking is set. The path is then saved in the record
                // store under aboutdownload.
                String message = this.folderCreatedPrefix + AppConfig.saveBookPath.substring(8);
                MkBookApp.controller.getDownloadView().folderCreated = true;
                MkBookApp.controller.showDialog(message, "", "返回", (byte)9, (byte)108, null);
                AppRecordStore.getInstance().saveSetting("aboutdownload", 2, 2, (byte)0, 0, AppConfig.saveBookPath, null, true);
                return;
            case 8:
                MkBookApp.controller.showDialog("创建存储文件夹失败。手机系统盘不允许创建文件夹，请返回主页在线观看！", "", "返回", (byte)9, (byte)10, null);
                return;
            case 9:
                MkBookApp.controller.showDialog("创建存储文件夹失败。没有存储卡，请返回主页在线观看！", "", "返回", (byte)9, (byte)10, null);
                return;
            default:
        }
    }

    /**
     * A press inside the widget moves the focus and records the pressed index.
     */
    public final boolean onPointerPressed(int x, int y) {
        if (isInside(super.x, super.y, width, height, x, y)) {
            this.updateHitSelection(x, y, true);
            return true;
        }
        return false;
    }

    /**
     * A release inside the widget acts only on a recorded press at the same index, and then always
     * clears the press. On the picker it gives task 8; on a menu entry it acts like FIRE; on a
     * list row it opens a dialog list of actions.
     */
    public final boolean onPointerReleased(int x, int y) {
        if (isInside(super.x, super.y, width, height, x, y)) {
            if (this.storageMenuShown) {
                if (this.pressed) {
                    StorageManager.getInstance().setTask(8, null, null, null, this.storageIndex);
                }
            } else if (this.menuIndex != -1 && this.pressed && this.pressedIndex == this.menuIndex && this.pressedIndex != -1) {
                this.handleKey(Canvas.FIRE);
            } else if (this.pressed && this.pressedIndex == this.selected && this.pressedIndex != -1) {
                // A row with slot -1 gets open, delete and properties actions, plus continue when
                // the item is not complete. A row holding a slot gets only a pause action.
                if (this.manager.slots != null && this.manager.slots[this.selected] == -1) {
                    ItemList options;
                    LinkedText openLink;
                    LinkedText deleteLink;
                    LinkedText infoLink;
                    if (((ChapterDownload)this.manager.items.get(this.selected)).isComplete()) {
                        options = new ItemList(3);

                        (openLink = new LinkedText()).text = "打开书本";
                        openLink.anchor = "downloadOpen";
                        openLink.layout = 2;
                        options.add(openLink);
                        (deleteLink = new LinkedText()).text = "删除书本";
                        deleteLink.anchor = "local://downloadDel";
                        deleteLink.layout = 2;
                        options.add(deleteLink);
                        (infoLink = new LinkedText()).text = "查看属性";
                        infoLink.anchor = "downloadAbu";
                        infoLink.layout = 2;
                        options.add(infoLink);
                        MkBookApp.controller.showDialogList(options, "", "返回", (byte)-1, (byte)10, null, null, false);
                    } else {
                        options = new ItemList(4);
                        LinkedText continueLink;
                        (continueLink = new LinkedText()).text = "继续下载";
                        continueLink.anchor = "local://downloadCon";
                        continueLink.layout = 2;
                        options.add(continueLink);
                        (openLink = new LinkedText()).text = "打开书本";
                        openLink.anchor = "local://downloadOpen";
                        openLink.layout = 2;
                        options.add(openLink);
                        (deleteLink = new LinkedText()).text = "删除书本";
                        deleteLink.anchor = "local://downloadDel";
                        deleteLink.layout = 2;
                        options.add(deleteLink);
                        (infoLink = new LinkedText()).text = "查看属性";
                        infoLink.anchor = "local://downloadAbu";
                        infoLink.layout = 2;
                        options.add(infoLink);
                        MkBookApp.controller.showDialogList(options, "", "返回", (byte)-1, (byte)10, null, null, false);
                    }
                } else {
                    ItemList options = new ItemList(4);
                    LinkedText stopLink;
                    (stopLink = new LinkedText()).text = "暂停下载";
                    stopLink.anchor = "local://downloadStop";
                    stopLink.layout = 2;
                    options.add(stopLink);
                    MkBookApp.controller.showDialogList(options, "", "返回", (byte)-1, (byte)10, null, null, false);
                }
            }

            this.pressed = false;
            this.pressedIndex = -1;
            return true;
        }
        return false;
    }

    /**
     * Dragging moves the focus without recording a press. Dragging off every row and entry clears
     * the press, so the release then does nothing.
     */
    public final boolean onPointerMoved(int x, int y) {
        if (isInside(super.x, super.y, width, height, x, y)) {
            this.updateHitSelection(x, y, false);
            return true;
        }
        return false;
    }

    /**
     * Hit-tests the same geometry paint draws: the visible rows, then menu entry 0, then the
     * wrapped entries. In picker mode it tests the two option rows, whose boxes are the icon width
     * plus five font widths wide, and only a press changes storageIndex.
     */
    private void updateHitSelection(int x, int y, boolean commit) {
        if (!this.storageMenuShown) {
            boolean hasBigRow = false;
            int rowY = this.listTop;
            boolean found = false;

            for(int index = this.firstVisible; index <= this.lastVisible; ++index) {
                if (this.manager.slots != null && this.manager.slots[index] == -1) {
                    if (isInside(0, rowY, width, rowHeight, x - super.x, y - super.y)) {
                        if (commit) {
                            this.pressedIndex = index;
                            this.pressed = true;
                        }

                        this.selected = index;
                        found = true;
                        break;
                    }

                    rowY += this.rowHeight;
                } else {
                    // hasBigRow feeds the same one-line menu offset that paint adds after a
                    // two-line row.
                    hasBigRow = this.manager.items.size() > 0;
                    if (isInside(0, rowY, width, bigRowHeight, x - super.x, y - super.y)) {
                        if (commit) {
                            this.pressedIndex = index;
                            this.pressed = true;
                        }

                        this.selected = index;
                        found = true;
                        break;
                    }

                    rowY += this.bigRowHeight;
                }
            }

            boolean menuHit = false;
            if (!found) {
                int count = this.manager.items.size();
                int menuY = 0;
                if (count <= 0 && this.lines.length > 1) {
                    menuY = this.lineHeight;
                }

                if (hasBigRow) {
                    menuY += this.lineHeight;
                }

                // Menu hit boxes take their size from AppConfig.currentFont and currentFontHeight,
                // while their positions use font as paint does.
                if (!isInside(12, (this.lastVisible - this.firstVisible + 2) * this.rowHeight + menuY, AppConfig.currentFont.stringWidth(this.menuItems[0][0]), AppConfig.currentFontHeight, x - super.x, y - super.y)) {
                    int lineOffset = 0;
                    int column = 1;

                    for(int index = 1; index < this.menuItems.length; ++index) {
                        int itemX;
                        if (column == 1) {
                            itemX = 12;
                        } else if ((itemX = 12 + font.stringWidth(new StringBuffer().append(this.menuItems[index - 1][0]).append(" | ").toString())) + lineOffset + font.stringWidth(this.menuItems[index][0]) > AppConfig.viewWidth) {
                            itemX = 12;
                            menuY += this.rowHeight;
                            lineOffset = 0;
                            column = 1;
                        }

                        if (isInside(itemX + lineOffset, (this.lastVisible - this.firstVisible + 4) * this.rowHeight + menuY, AppConfig.currentFont.stringWidth(this.menuItems[index][0]), AppConfig.currentFontHeight, x - super.x, y - super.y)) {
                            if (commit) {
                                this.pressedIndex = index;
                                this.pressed = true;
                            }

                            this.menuIndex = index;
                            menuHit = true;
                            break;
                        }

                        if (column > 1) {
                            lineOffset += font.stringWidth(new StringBuffer().append(this.menuItems[index][0]).append(" | ").toString());
                        }

                        ++column;
                    }
                } else {
                    if (commit) {
                        this.pressedIndex = 0;
                        this.pressed = true;
                    }

                    this.menuIndex = 0;
                    menuHit = true;
                }
            }

            // A miss on both list and menu leaves nothing focused: selected becomes -1 and any
            // press is dropped.
            if (!found && !menuHit) {
                this.pressed = false;
                this.pressedIndex = -1;
                this.selected = -1;
            }

            // menuIndex stays set only when a menu entry was hit, so a row hit moves focus back to
            // the list.
            if (!menuHit) {
                this.menuIndex = -1;
            }
        } else if (isInside(4, this.listTop + this.lineHeight + 2, this.storageIcons[0].getWidth() + AppConfig.currentFontWidth*5, this.lineHeight - 1, x - super.x, y - super.y)) {
            if (commit) {
                this.pressed = true;
                this.storageIndex = 0;
            }
        } else if (isInside(4, this.listTop + 2*this.lineHeight + 2, this.storageIcons[0].getWidth() + AppConfig.currentFontWidth*5, this.lineHeight - 1, x - super.x, y - super.y)) {
            if (commit) {
                this.pressed = true;
                this.storageIndex = 1;
            }
        } else {
            this.pressed = false;
        }

    }

    /**
     * Bounds are inclusive on all sides, so left 0 and w 10 accept x from 0 to 10.
     */
    private static boolean isInside(int left, int top, int w, int h, int px, int py) {
        if (px >= left && px <= left + w && py >= top && py <= top + h) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives other classes in the package access to busy and waitCount.
     */
    static boolean isBusy(DownloadScreen screen) {
        return screen.busy;
    }

    /**
     * Returns the current count, then increments it.
     */
    static int nextWaitCount(DownloadScreen screen) {
        return screen.waitCount++;
    }

    static int getWaitCount(DownloadScreen screen) {
        return screen.waitCount;
    }

    /**
     * Sets waitCount to 2 and returns 2.
     */
    static int resetWaitCount(DownloadScreen screen, int count) {
        screen.waitCount = 2;
        return 2;
    }

    static {
        // font must be ready before any instance field initializer runs. Font.getFont asks
        // for the small plain system font, and the CJK glyph width seeds the line-wrap guess.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // wrapHint divides viewWidth by this CJK glyph width for its first guess at a line's
        // length.
        cjkCharWidth = font.charWidth('的');
        // Both commands use type OK and priority 1; commandAction tells them apart by identity.
        okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
        cancelCommand = new Command("\u53d6\u6d88", Command.OK, 1);
        permissionPromptPending = false;
        permissionPromptAgain = false;
        cancelPending = false;
        storagePicking = false;
        permissionAsked = false;
    }
}
