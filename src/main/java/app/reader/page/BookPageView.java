package app.reader.page;

import app.cache.MenuFactory;
import app.cache.MenuNode;
import app.cache.PageCache;
import app.core.AppConfig;
import app.core.ItemList;
import app.launch.TextLayout;
import app.model.ControlItem;
import app.model.ImageEntry;
import app.model.Item;
import app.model.LinkItem;
import app.model.LinkedText;
import app.model.MenuItem;
import app.model.OptionList;
import app.model.SelectItem;
import app.model.TextBuffer;
import app.model.TextNode;
import app.skin.SkinCache;
import app.sync.PageSyncQueue;
import app.ui.Widget;
import app.ui.menu.MenuCommandHandler;
import app.util.ScreenSwitcher;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import midlet.MkBookApp;

/**
 * The page view: paints the current page's laid-out items, moves the focus (the page's focusIndex)
 * and scrolls the view top (the page's scrollTop), and follows the focused item. Item positions
 * are page coordinates from TextLayout; y 0 is the top of the first laid-out row.
 */
public final class BookPageView extends Widget {
    public MenuNode currentPage;
    /**
     * Distance from the top of the reader view to the page, set by the reader view's layout.
     */
    public int topOffset;
    /**
     * Frame icon drawn around the focused list entry (TextPainter's kind): -1 none.
     */
    public byte frameKind = -1;
    /**
     * How far an image page is scrolled right and down.
     */
    public int offsetX;
    public int offsetY;
    /**
     * The search hit's mark, set by the local reader on the hit's paragraph: the term, its left
     * edge on screen (8 is the margin) and its top in the page. markFit, when not 0, is how many
     * of its characters fit before the right edge; the rest goes at the start of the next row.
     * Without a term nothing is marked.
     */
    public String markText;
    public int markX;
    public int markY;
    public int markFit;

    /**
     * The type and both flags are not used; the reader view sizes the page with resize.
     */
    public BookPageView(int type, int x, int y, int width, int height, boolean flag1, boolean flag2) {
        super(1, x, y, width, height);
    }

    public final void setCurrentPage(MenuNode page) {
        currentPage = page;
        offsetX = 0;
        offsetY = 0;
    }

    public final void resize(int width, int height) {
        this.y = topOffset;
        setSize(width, height);
    }

    public final void setRepaint(boolean flag) {
        if (flag) {
            MkBookApp.controller.dirty = true;
        }
    }

    public final boolean isLinkSelected() {
        Item item = getFocused();
        return item != null && item.type == 2;
    }

    /**
     * Left edge of the items on screen: the 8-pixel margin, plus the side strip in the rotated
     * layouts that keep the bars (paint moves its origin past the strip, as TextPainter draws
     * continuation lines at 8).
     */
    private static int left() {
        if (AppConfig.rotation != 0 && AppConfig.fullScreenMode == 0) {
            return 8 + AppConfig.toolBarHeight;
        }
        return 8;
    }

    private Item getFocused() {
        if (currentPage == null || currentPage.getTags() == null) {
            return null;
        }
        ItemList items = currentPage.getTags();
        if (currentPage.focusIndex < 0 || currentPage.focusIndex >= items.size()) {
            return null;
        }
        return (Item) items.get(currentPage.focusIndex);
    }

    private static boolean isFocusable(Item item) {
        switch (item.type) {
            case 2:
            case 4:
            case 5:
            case 6:
            case 10:
                return item.x != -1;
            default:
                return false;
        }
    }

    protected final void paint(Graphics g) {
        // The background covers the whole screen; the bars are painted over it afterwards.
        g.setColor(AppConfig.backgroundColor);
        g.fillRect(0, -this.y, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
        MenuNode page = currentPage;
        if (page == null || page.getTags() == null) {
            return;
        }
        ItemList items = page.getTags();
        int top = page.scrollTop;
        int left = 8;
        int strip = left() - left;
        g.translate(strip, 0);
        g.setClip(0, 0, this.width, this.height);
        g.setFont(AppConfig.currentFont);
        try {
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.get(i);
                if (item.x == -1 && item.y == -1) {
                    continue;
                }
                int iy = item.y - top;
                if (iy > this.height || iy + item.height < 0) {
                    continue;
                }
                boolean focused = i == page.focusIndex;
                switch (item.type) {
                    case 1:
                        TextPainter.paintXY((TextNode) item, left + item.x, iy, ((TextNode) item).ranges, g, null);
                        break;
                    case 2:
                    case 6:
                        TextPainter.paintXY((LinkedText) item, left + item.x, iy, ((LinkedText) item).ranges, focused, g);
                        break;
                    case 3:
                        TextPainter.drawCoverImage(focused, (ImageEntry) item, left + item.x - offsetX, iy - offsetY, g);
                        break;
                    case 4:
                        TextPainter.getInstance().paintInput((LinkItem) item, left + item.x, iy, true, g, focused, false, false);
                        break;
                    case 5:
                        TextPainter.getInstance().paintList(g, (SelectItem) item, -1, left + item.x, iy);
                        break;
                    case 8:
                        if (((ControlItem) item).kind == 4 && SkinCache.dividerImage != null) {
                            g.drawImage(SkinCache.dividerImage, left, iy, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 9:
                        TextBuffer buffer = (TextBuffer) item;
                        // In the local reader the page's row names the buffer in view; a neighbour
                        // laid out ahead is not drawn over it.
                        if (buffer.rows != null && buffer.tail >= 0 && (!MkBookApp.controller.isReaderActive() || i == page.topIndex)) {
                            TextPainter.getInstance().paintChar(left + item.x, textTop(items, i, top), 0, buffer.rows, buffer.head, buffer.tail, g, null, 0);
                        }
                        break;
                    case 10:
                        TextPainter.getInstance().paintXY((MenuItem) item, g, left + item.x, iy, focused, strip, left + AppConfig.viewWidth, frameKind);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // An item changed by a running layout is drawn on the next frame.
        }
        if (markText != null) {
            String first = markText;
            if (markFit > 0 && markFit < markText.length()) {
                first = markText.substring(0, markFit);
            }
            paintMark(g, first, markX - 8 + left, markY - top);
            if (first.length() < markText.length()) {
                paintMark(g, markText.substring(first.length()), left, markY - top + AppConfig.currentFontHeight + AppConfig.lineSpacing);
            }
        }
        g.translate(-strip, 0);
        g.setClip(0, -this.y, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
    }

    /**
     * Where the shown rows of the text buffer at index begin on screen, the view top being at
     * top: at the buffer's top, or at the view top once that is above it. Rows shown to the end of
     * the text are pushed up by the first item laid out below it rather than drawn under it.
     */
    private static int textTop(ItemList items, int index, int top) {
        TextBuffer buffer = (TextBuffer) items.get(index);
        int y = buffer.y - top < 0 ? 0 : buffer.y - top;
        Item below = buffer.ranges != null && buffer.lastRow == buffer.ranges.length - 1 ? placedAfter(items, index) : null;
        if (below != null) {
            int bottom = y + (buffer.lastRow - buffer.rowCount + 1) * (AppConfig.currentFontHeight + AppConfig.lineSpacing);
            if (below.y - top < bottom) {
                y -= bottom - (below.y - top);
            }
        }
        return y;
    }

    /** The first item after the text at index that a layout has placed, other than a text; null if none. */
    private static Item placedAfter(ItemList items, int index) {
        for (int i = index + 1; i < items.size(); i++) {
            Item item = (Item) items.get(i);
            if (item.type != 9 && (item.x != -1 || item.y != -1)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Draws text over a highlight the way a focused link is drawn.
     */
    private static void paintMark(Graphics g, String text, int x, int y) {
        g.setColor(AppConfig.focusFillColor);
        g.fillRect(x - 1, y, AppConfig.currentFont.stringWidth(text) + 2, AppConfig.currentFontHeight);
        g.setColor(AppConfig.focusTextColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * With pointer set, x and y are a tap on the screen; otherwise x is the game action and y the
     * key code. UP and DOWN move the focus through the visible entries and scroll when none is
     * left, LEFT and RIGHT turn a whole screen, FIRE follows the focused entry.
     */
    public final void handleKey(int x, int y, boolean pointer) {
        if (currentPage == null || currentPage.getTags() == null) {
            return;
        }
        if (pointer) {
            tap(x, y);
            return;
        }
        switch (x) {
            case Canvas.UP:
                moveFocus(false);
                break;
            case Canvas.DOWN:
                moveFocus(true);
                break;
            case Canvas.LEFT:
                scrollPage(false, this.height - AppConfig.currentFontHeight - AppConfig.lineSpacing);
                break;
            case Canvas.RIGHT:
                scrollPage(true, this.height - AppConfig.currentFontHeight - AppConfig.lineSpacing);
                break;
            case Canvas.FIRE:
                openItem(currentPage.focusIndex);
                break;
            default:
                return;
        }
        MkBookApp.controller.dirty = true;
    }

    private void tap(int x, int y) {
        int px = x - left();
        int py = y - MkBookApp.controller.bookView.y - this.y;
        if (py < 0 || py > this.height) {
            return;
        }
        py += currentPage.scrollTop;
        ItemList items = currentPage.getTags();
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.get(i);
            if (!isFocusable(item)) {
                continue;
            }
            // A list entry's icon is drawn 10 + weight px in (4 more when focused), its words 6 past it.
            // A text wrapped over rows draws each row after its first from the left edge, as wide as
            // its words.
            int row = (py - item.y) / (AppConfig.currentFontHeight + AppConfig.lineSpacing);
            int[][] rows = item instanceof TextNode ? ((TextNode) item).ranges : null;
            boolean laterRow = rows != null && row > 0 && row < rows.length;
            int itemLeft = laterRow ? 0 : item.x;
            int itemRight = laterRow ? AppConfig.currentFont.stringWidth(((TextNode) item).text.substring(rows[row][0], rows[row][1])) : item.x + item.width + (item.type == 10 ? 20 + ((MenuItem) item).weight : 0);
            if (px >= itemLeft && px <= itemRight && py >= item.y && py <= item.y + item.height) {
                currentPage.focusIndex = i;
                updateFocus(Canvas.FIRE, i, items);
                openItem(i);
                MkBookApp.controller.dirty = true;
                return;
            }
        }
        // Away from the entries a tap on the upper half turns a screen back, on the lower half on.
        handleKey(py - currentPage.scrollTop < this.height / 2 ? Canvas.LEFT : Canvas.RIGHT, 0, false);
    }

    private void moveFocus(boolean down) {
        ItemList items = currentPage.getTags();
        int top = currentPage.scrollTop;
        int step = down ? 1 : -1;
        for (int i = currentPage.focusIndex + step; i >= 0 && i < items.size(); i += step) {
            Item item = (Item) items.get(i);
            if (!isFocusable(item)) {
                continue;
            }
            // Only an entry already on screen takes the focus; otherwise the view scrolls first.
            if (inView(item, top)) {
                currentPage.focusIndex = i;
                updateFocus(down ? Canvas.DOWN : Canvas.UP, i, items);
                return;
            }
            break;
        }
        scrollPage(down, AppConfig.currentFontHeight + AppConfig.lineSpacing);
    }

    /**
     * Turns the text rows of the page's text buffer when it has more, else moves the view top
     * within the laid-out extent (getExtentTop to getExtentBottom) and focuses the first entry in view.
     */
    private void scrollPage(boolean down, int distance) {
        ItemList items = currentPage.getTags();
        boolean pushed = false;
        int pitch = AppConfig.currentFontHeight + AppConfig.lineSpacing;
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.get(i);
            // In the local reader the page's row names the buffer in view.
            if (item.type == 9 && ((TextBuffer) item).rows != null && ((TextBuffer) item).ranges != null && (!MkBookApp.controller.isReaderActive() || i == currentPage.topIndex)) {
                // Rows pushed up by what follows the text, the view scrolled below where the page
                // was shown (or below the text's top where a layout back from its end set that
                // higher), come back down before they turn back; rows pushed below the view by
                // what stands above the text, the view scrolled above, come up before they turn on.
                TextBuffer buffer = (TextBuffer) item;
                int textY = textTop(items, i, currentPage.scrollTop);
                int home = Math.min(0, buffer.y);
                // The view stands 4 px down at its full height (BookView.updateLayout):
                // its last 4 px lie under the toolbar or past the screen's foot.
                int shown = buffer.lastRow - buffer.rowCount + 1;
                int below = textY + shown * pitch - (this.height - 4);
                if (!down && currentPage.scrollTop > home && textY < 0 || down && currentPage.scrollTop < 0 && below > 0) {
                    pushed = true;
                    // Back, the view goes up no higher than that place; on, they come up by whole
                    // rows of the text's pitch, so a row above it leaves the screen whole.
                    distance = !down ? Math.min(distance, currentPage.scrollTop - home) : below < distance ? buffer.y - (buffer.y - currentPage.scrollTop - below) / pitch * pitch - currentPage.scrollTop : distance;
                    break;
                }
                // On, no more rows turn than are shown: fewer than fit with the links above the text.
                int rows = down ? Math.min(distance / pitch, shown) : distance / pitch;
                if (rows < 1) {
                    rows = 1;
                }
                if (down && buffer.lastRow + rows > buffer.ranges.length - 1) {
                    rows = buffer.ranges.length - 1 - buffer.lastRow;
                } else if (!down && buffer.rowCount - rows < 0) {
                    rows = buffer.rowCount;
                }
                if (rows > 0) {
                    // The page's row names the buffer in view, so a bookmark or a new layout
                    // keeps the rows shown.
                    currentPage.topIndex = i;
                    if (down) {
                        buffer.rowCount += rows;
                        buffer.lastRow += rows;
                        buffer.scroll(rows, rows);
                    } else {
                        // Back, the view goes up until what follows the text is below it, no
                        // higher than where the page was shown or the text's top.
                        Item after = placedAfter(items, i);
                        if (after != null) {
                            currentPage.scrollTop = Math.min(currentPage.scrollTop, Math.max(home, after.y - this.height));
                        }
                        // Rows shown from the end of a text, fewer than fit, grow upward first.
                        int grow = buffer.rows.length - shown;
                        if (grow > rows) {
                            grow = rows;
                        }
                        buffer.rowCount -= grow;
                        buffer.scroll(-grow, 0);
                        rows -= grow;
                        buffer.rowCount -= rows;
                        buffer.lastRow -= rows;
                        buffer.scroll(-rows, -rows);
                    }
                    MkBookApp.controller.updateScrollBar();
                    // The local reader keeps the text around the shown rows loaded, and the view's
                    // place in the laid-out text, which its 100% rule reads, at the first row shown.
                    if (MkBookApp.controller.isReaderActive() && currentPage.getLevel() == 7) {
                        currentPage.scrollTop = buffer.y + buffer.rowCount * pitch;
                        MkBookApp.controller.getBookReader().onScroll(down ? Canvas.DOWN : Canvas.UP);
                    }
                    return;
                }
                // At its first row the text stands at the view's top: the view moves up from there.
                if (!down && currentPage.scrollTop > buffer.y) {
                    currentPage.scrollTop = buffer.y;
                }
                // At either end of its text the view goes on in the next buffer that has text.
                int next = down ? i + 1 : i - 1;
                TextBuffer following = next >= 0 && next < items.size() && ((Item) items.get(next)).type == 9 ? (TextBuffer) items.get(next) : null;
                // The local reader loads the next text as it does on a turn into the text's end half.
                if (MkBookApp.controller.isReaderActive() && following != null && following.text == null) {
                    MkBookApp.controller.getBookReader().onScroll(down ? Canvas.DOWN : Canvas.UP);
                }
                // A buffer the page sent empty is a segment fetched on its own (PageSyncQueue):
                // it is taken from the store when the view reaches it, which frees its place for
                // the next segment.
                if (following != null && "".equals(following.text)) {
                    String stored = PageSyncQueue.getInstance(MkBookApp.controller).fetchStored(following.name);
                    if (stored != null) {
                        following.text = stored;
                        PageSyncQueue.getInstance(MkBookApp.controller).processQueue();
                    }
                }
                if (following != null && following.text != null && following.text.length() > 0) {
                    // Back, the buffer before is laid out from the end of its text. In the local
                    // reader a pass of its layout that still runs (one onScroll started for this
                    // text) ends first; this layout takes the place of any the reader still waits
                    // for, so its end shows the place of the rows it lays out (onPageLoaded).
                    TextLayout layout = MkBookApp.controller.isReaderActive() ? MkBookApp.controller.getBookReader().textLayout : null;
                    synchronized (layout == null ? (Object) this : layout) {
                        if (layout != null) {
                            MkBookApp.controller.getBookReader().onPageLoaded(-1);
                        }
                        MkBookApp.controller.showPage(next, down ? 0 : following.text.length(), false, down, layout);
                    }
                    return;
                }
                // What follows the text is laid out below all its rows, while the rows shown stand
                // at the view's top: on, the view goes from where they stand right above it, as
                // textTop draws them against it.
                Item after = down && following == null ? placedAfter(items, i) : null;
                if (after != null) {
                    currentPage.scrollTop = Math.max(currentPage.scrollTop, after.y - textY - shown * pitch);
                }
                // Else the view moves: a text laid out ahead below this one is not in view.
                break;
            }
        }
        int top = currentPage.scrollTop;
        if (down) {
            int bottom = currentPage.getExtentBottom();
            top += distance;
            if (top > bottom - this.height && !pushed) {
                top = bottom - this.height;
            }
            if (top < currentPage.scrollTop) {
                top = currentPage.scrollTop;
            }
        } else {
            top -= distance;
            if (top < currentPage.getExtentTop()) {
                top = currentPage.getExtentTop();
            }
            if (pushed && down && top < 0) {
                top = 0;
            }
            if (top > currentPage.scrollTop) {
                top = currentPage.scrollTop;
            }
        }
        currentPage.scrollTop = top;
        Item focused = getFocused();
        if (focused == null || !inView(focused, top)) {
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.get(i);
                if (isFocusable(item) && inView(item, top)) {
                    currentPage.focusIndex = i;
                    updateFocus(down ? Canvas.DOWN : Canvas.UP, i, items);
                    break;
                }
            }
        }
        MkBookApp.controller.updateScrollBar();
    }

    /**
     * The entry shows whole in the view from top. At the page's scroll top the AppConfig.lineSpacing
     * px above it count too: TextLayout sets the scroll top that far below a first entry laid
     * out above 0, and the view goes no higher. So do the AppConfig.lineSpacing px below it at the
     * scroll bottom, which TextLayout sets that far above the last entry's foot (its row gap).
     */
    private boolean inView(Item item, int top) {
        return item.y >= (top <= currentPage.getExtentTop() ? top - AppConfig.lineSpacing : top) && item.y + item.height <= top + this.height + (top >= currentPage.getExtentBottom() - this.height ? AppConfig.lineSpacing : 0);
    }

    /**
     * The focus moved to index: a list entry too wide for its row starts the title marquee.
     */
    public final void updateFocus(int direction, int index, ItemList items) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        Item item = (Item) items.get(index);
        if (item.type == 10 && ((MenuItem) item).font != null) {
            MenuItem entry = (MenuItem) item;
            int iconWidth = entry.icon == null ? 0 : entry.icon.getWidth();
            TextPainter.getInstance().runInit(entry.titleText, AppConfig.viewWidth - iconWidth - 33, entry.font);
        } else {
            TextPainter.getInstance().runClear();
        }
    }

    private void openItem(int index) {
        ItemList items = currentPage.getTags();
        if (index < 0 || index >= items.size()) {
            return;
        }
        Item item = (Item) items.get(index);
        switch (item.type) {
            case 2:
                LinkedText link = (LinkedText) item;
                // The whole-book download link of a synopsis page opens the download list.
                if (link.text != null && link.text.indexOf("全本下载") != -1) {
                    MkBookApp.controller.openDownloads(link.anchor, currentPage.getTitle());
                    return;
                }
                // An entry of the bookmark or recent-reading list offers open, edit and delete for
                // the focused entry; CommandHandler follows the option chosen.
                if (link.anchor.startsWith("mark&") || (link.anchor.startsWith("last") && "local://showLastRead".equals(currentPage.getUrl()))) {
                    ItemList options = new ItemList(3);
                    options.add(MenuFactory.newLinkedText("打开", link.anchor, (byte) 2));
                    if (link.anchor.startsWith("mark")) {
                        options.add(MenuFactory.newLinkedText("编辑书签", "markEdit", (byte) 2));
                    }
                    options.add(MenuFactory.newLinkedText("删除", link.anchor.startsWith("mark") ? "markDelect" : "lastDelect", (byte) 2));
                    MkBookApp.controller.showDialogList(options, "", "返回", (byte) -1, (byte) 10, null, null, false);
                    return;
                }
                openLink(link.anchor, false);
                break;
            case 4:
                MkBookApp.controller.editField(8, 8, item);
                break;
            case 5:
                SelectItem select = (SelectItem) item;
                select.selectedIndex = (select.selectedIndex + 1) % select.choices.length;
                break;
            case 6:
                MkBookApp.controller.submitForm(8, (OptionList) item, index, items, false);
                break;
            case 10:
                openLink(((MenuItem) item).extra, false);
                break;
            default:
                break;
        }
    }

    /**
     * Follows a link: http pages are requested, lReader links go to the local reader, local and
     * bare download anchors run their local action, outx goes to the phone's browser, and the
     * bookmark and recent-reading entries reopen their page.
     */
    public final void openLink(String url, boolean useScroll) {
        if (url == null || url.equals("")) {
            return;
        }
        if (url.startsWith("http")) {
            MkBookApp.controller.requestPage(url, null, 3, (byte) 1);
        } else if (url.startsWith("lReader")) {
            if (MkBookApp.controller.getBookReader() == null) {
                MkBookApp.controller.startReader();
            }
            if (MkBookApp.controller.isReaderActive()) {
                MkBookApp.controller.getBookReader().handleItem(MenuFactory.newLinkedText("", url, (byte) 1));
            }
        } else if (url.startsWith("outx")) {
            MkBookApp.instance.handlePlatformRequest("http" + url.substring(4));
        } else if (url.indexOf("openNet") != -1) {
            openOnlineHome();
        } else if (url.indexOf("openLocal") != -1) {
            openLibrary();
        } else if (url.indexOf("return") != -1 && url.startsWith("local")) {
            MkBookApp.controller.goBack();
        } else if (url.indexOf("downloadOpen") != -1) {
            if (!MkBookApp.controller.getDownloadView().isSelectedDownloading()) {
                MkBookApp.controller.leaveDownloads();
                MkBookApp.controller.getDownloadView().openDownloadedBook();
            } else {
                MkBookApp.controller.showDialog("请先停止下载该书，再选择打开书本！", "", "返回", (byte) -1, (byte) 10, null);
            }
        } else if (url.indexOf("downloadDel") != -1) {
            MkBookApp.controller.confirmDeleteDownload();
        } else if (url.indexOf("downloadCon") != -1 || url.indexOf("downloadStop") != -1) {
            MkBookApp.controller.toggleSelectedDownload();
        } else if (url.indexOf("downloadAbu") != -1) {
            MkBookApp.controller.showDownloadProperties();
        } else if (url.startsWith("lastDelect")) {
            MenuCommandHandler.getInstance().executeMenuAction(81);
        } else if (url.startsWith("last")) {
            openLink(url.substring(4), useScroll);
        } else if (url.startsWith("mark")) {
            if (url.indexOf("Edit") != -1) {
                MenuCommandHandler.getInstance().executeMenuAction(79);
            } else if (url.indexOf("Delect") != -1) {
                MenuCommandHandler.getInstance().executeMenuAction(80);
            } else {
                // "mark&mp=<row>&mt=<offset>&mark=<url>": the page reopens at the stored row and
                // offset once its images are in.
                String rest = url.substring(url.indexOf("&mp=") + 4);
                AppConfig.restoreRow = Integer.parseInt(rest.substring(0, rest.indexOf("&mt=")));
                rest = rest.substring(rest.indexOf("&mt=") + 4);
                AppConfig.restoreOffset = Integer.parseInt(rest.substring(0, rest.indexOf("&mark=")));
                AppConfig.restorePending = true;
                openLink(rest.substring(rest.indexOf("&mark=") + 6), useScroll);
            }
        }
    }

    /**
     * Leaves the local reader and opens the online home page as a fresh page tree; the server's
     * configuration is requested along with the first online page.
     */
    public final void openOnlineHome() {
        MkBookApp.controller.closeMenu();
        if (MkBookApp.controller.isReaderActive()) {
            MkBookApp.controller.getBookReader().release();
        }
        // The home page's answer replaces this empty head.
        PageCache.getInstance().openHome(AppConfig.wPageUrl, (byte) 0);
        MkBookApp.controller.requestPage(AppConfig.wPageUrl, null, 3, (byte) 1);
        if (!AppConfig.isRegistered) {
            AppConfig.isRegistered = true;
            MkBookApp.controller.requestPage(AppConfig.menuUrl, null, 3, (byte) 6);
        }
    }

    /**
     * Opens the local library: the local reader is started and shows the shelf.
     */
    public static void openLibrary() {
        MkBookApp.controller.startReader();
        if (MkBookApp.controller.isReaderActive()) {
            MkBookApp.controller.getBookReader().handleItem(MenuFactory.newLinkedText("", "lReader://bList?pNum=1", (byte) 1));
        }
    }

    /**
     * Moves a scrolled image page by delta: directions 1 and 6 scroll up and down, 2 and 5 left
     * and right.
     */
    public final void adjustScroll(int direction, int delta) {
        if (direction == Canvas.LEFT || direction == Canvas.RIGHT) {
            offsetX += delta;
        } else {
            offsetY += delta;
        }
        MkBookApp.controller.dirty = true;
    }

    /**
     * A newly turned image page starts unscrolled, whichever way the page was turned.
     */
    public final void realign(int direction, ImageEntry image) {
        offsetX = 0;
        offsetY = 0;
        MkBookApp.controller.dirty = true;
    }

    public final boolean tick() {
        // The focused list entry's title marquee moves on every tick.
        Item item = getFocused();
        if (item != null && item.type == 10) {
            MkBookApp.controller.dirty = true;
        }
        return false;
    }
}
