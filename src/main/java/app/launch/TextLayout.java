package app.launch;

import app.cache.MenuNode;
import app.cache.PageCache;
import app.core.AppConfig;
import app.core.ItemList;
import app.model.ControlItem;
import app.model.ImageEntry;
import app.model.Item;
import app.model.LinkItem;
import app.model.MenuItem;
import app.model.SelectItem;
import app.model.TextBuffer;
import app.model.TextNode;
import app.sync.PageSyncQueue;
import app.text.Paginator;
import app.ui.menu.MenuScreen;

import javax.microedition.lcdui.Font;

import midlet.MkBookApp;

import worker.BackgroundJob;
import worker.QueueWorker;

// Раскладчик текста: вычисляет позиции элементов страницы,
// двигаясь вперёд (endIndex) или назад (cursor) от стартового элемента.
public final class TextLayout implements BackgroundJob {
    private StatusReporter loader;
    private QueueWorker host;
    private boolean running;
    private long delay;
    private int checkInterval;
    private boolean autoScroll;
    private boolean stopRequested;
    // Текущий экран и список элементов
    private MenuNode screen;
    private ItemList items;
    // Размеры области вывода
    private int lineWidth, pageHeight, startIndex, offset, lineHeight, margin, spacing;
    private byte alignment;
    private Font font;
    private int columns;
    private int maxLines;
    private boolean forward;
    private boolean reachedEnd;
    private boolean reachedStart;
    private int endIndex;
    private int cursor;
    private boolean initialized;
    // Позиция при раскладке вперёд
    private int cursorX;
    /**
     * lineX is the top y of the current line and lineMaxX the lowest bottom reached on it. Both
     * are vertical values, since placeItem copies lineX into item.y.
     */
    private int lineX;
    private int lineMaxX;
    // Позиция при раскладке назад
    private int columnY;
    private int columnMaxY;
    private int pageMaxY;
    private boolean wrapEnabled;
    private int startLine;
    // Группа выравнивания при раскладке вперёд
    private boolean inTable;
    private int tableRows;
    private int tableStart;
    // Группа выравнивания при раскладке назад
    private boolean inList;
    private int listItems;
    // Состояние обтекания картинки
    private boolean firstBreak = true;
    private boolean pendingBreak;
    private int breakOffset;
    private int breakTarget;
    private int savedLineWidth;

    public TextLayout(QueueWorker host) {
        this.host = host;
        loader = StatusReporter.getInstance();
    }

    public final boolean isRunning() {
        return running;
    }

    // Настройка раскладки; сам расчёт ставится в очередь рабочего потока.
    public final void configure(ItemList items, int x, int y, int lineWidth, int pageHeight,
                              Font font, int margin, int lineHeight, int spacing,
                              byte alignment, int columns, int maxLines, int startIndex, int offset,
                              int maxRowHeight, int baseX, MenuNode screen, boolean isLoading,
                              boolean forward, boolean wrapEnabled) {
        initialized = true;
        this.screen = screen;
        this.items = items;
        this.lineWidth = lineWidth;
        this.pageHeight = pageHeight;
        this.font = font;
        this.margin = margin;
        this.lineHeight = lineHeight;
        this.spacing = spacing;
        this.alignment = alignment;
        this.columns = columns;
        this.maxLines = maxLines;
        this.startIndex = startIndex;
        this.offset = offset;
        // A queued run pauses for up to 40 ms after every 20 items.
        delay = 40;
        checkInterval = 20;
        this.forward = forward;
        this.wrapEnabled = wrapEnabled;
        startLine = startIndex;
        autoScroll = isLoading;
        if (items != null) host.enqueue(this);
    }

    // Пересчёт раскладки с текущих настроек.
    public final void execute() {
        synchronized (this) {
            startAt(autoScroll);
            // Keeps cursor within the list after items shrank.
            if (cursor >= items.size()) cursor = items.size() - 1;
            layoutLoop();
        }
    }

    // Настройка и немедленная раскладка в вызывающем потоке.
    public final void configureAt(ItemList items, int x, int y, int lineWidth, int pageHeight,
                                  Font font, int margin, int lineHeight, int spacing,
                                  byte alignment, int columns, int maxLines,
                                  int startIndex, int offset, MenuNode screen,
                                  boolean anchorY, boolean forward, boolean wrapEnabled) {
        initialized = true;
        this.screen = screen;
        this.items = items;
        this.lineWidth = lineWidth;
        this.pageHeight = pageHeight;
        this.font = font;
        this.margin = margin;
        this.lineHeight = lineHeight;
        this.spacing = spacing;
        this.alignment = alignment;
        this.startIndex = startIndex;
        this.offset = offset;
        this.columns = columns;
        this.maxLines = maxLines;
        delay = 0;
        this.forward = forward;
        this.wrapEnabled = wrapEnabled;
        startAt(anchorY);
        if (items != null) {
            // This direct run never sleeps and yields about once per pass through the list.
            checkInterval = items.size();
            layoutLoop();
        }
    }

    // Запрос на остановку раскладки.
    public final void stop() {
        stopRequested = true;
        // The paginator's cancel flag is cleared again when the loop ends normally.
        Paginator.getInstance().setCancelled(true);
    }

    // Основной цикл раскладки: по одному элементу за шаг,
    // каждые checkInterval элементов отдаёт время другим потокам.
    private void layoutLoop() {
        // The pass works on its own copy: configure sets the next pass's offset while a stopped one
        // may still be running, and the running pass sets its copy to -1 after the first buffer.
        int offset = this.offset;
        try {
            stopRequested = false;
            // A stop that came after the last pass ended was for that pass, not this one.
            Paginator.getInstance().setCancelled(false);
            running = true;
            int checkCount = 0;

            for (;;) {
                checkCount++;
                // A stop request only ends the loop once the screen reports busy. Otherwise the
                // loop keeps running.
                if (stopRequested && screen.isBusy()) break;

                long startTime = System.currentTimeMillis();

                // Обработка отложенных индексов текущей страницы
                if (PageCache.getInstance().getCurrent() != null && PageCache.getInstance().getCurrent().params().size() > 0) {
                    ItemList anchor = PageCache.getInstance().getCurrent().params();
                    int anchorIndex = ((Integer) anchor.get(0)).intValue();
                    // Only indices already laid out in the current pass, strictly between cursor
                    // and endIndex, are adjusted. Each loop step consumes one queued index either
                    // way.
                    if (anchorIndex > cursor && anchorIndex < endIndex) {
                        boolean afterFloat = false;
                        if (anchorIndex != 0) {
                            Item prev = (Item) PageCache.getInstance().getCurrent().getTags().get(anchorIndex - 1);
                            if (prev.type == 8 && ((ControlItem) prev).kind == 5) afterFloat = true;
                        }
                        if (!afterFloat) {
                            // The image grows by its height minus 60 and following items move down
                            // by that much. For example height 100 shifts them by 40.
                            int yDelta = ((ImageEntry) items.get(anchorIndex)).height - 60;
                            ImageEntry img = (ImageEntry) items.get(anchorIndex);
                            ((Item) items.get(anchorIndex)).x = (AppConfig.lastKeyCode - img.width) / 2;
                            for (int i = anchorIndex + 1; i < items.size(); i++)
                                if (items.get(i) != null) {
                                    Item next = (Item) items.get(i);
                                    // The first line-break item that is not yet placed (x == -1)
                                    // marks where placement stopped. From there on the forward
                                    // line trackers absorb the shift instead.
                                    if (next.lineBreak && next.x == -1) {
                                        lineX += yDelta;
                                        lineMaxX += yDelta;
                                        break;
                                    }
                                    next.y += yDelta;
                                }
                            screen.setScrollX(screen.getScrollX() + yDelta);
                        } else {
                            reset();
                            MkBookApp.controller.showPage(0, 0, false, true, null);
                        }
                    }
                    anchor.remove(0);
                    // Once the queue is drained, the page is flagged busy.
                    if (anchor.size() == 0)
                        PageCache.getInstance().getCurrent().setBusy(true);
                }

                // Выбор следующего элемента
                Item item = null;
                // Forward layout runs first. When items run out or reachedEnd is set, it turns
                // backward from cursor. When both sides are done and the screen is busy, the pass
                // finishes.
                if (forward) {
                    if (endIndex < items.size() && !reachedEnd)
                        item = (Item) items.get(endIndex);
                    else if (cursor > -1 && !reachedStart) {
                        forward = false;
                        item = (Item) items.get(cursor);
                        // The page turns busy after its last item is read (the items come in while
                        // this runs), so the items are counted again once it is.
                    } else if (screen.isBusy() && (endIndex >= items.size() || reachedEnd)) {
                        StatusReporter.reportSession();
                        MkBookApp.controller.dirty = true;
                        MkBookApp.controller.repaint();
                        screen.hasFocus = true;
                        running = false;
                        screen.loadLayout();
                        if (endIndex == items.size() && screen.getLevel() == 7)
                            screen.setScrollX(screen.getScrollX()
                                           + 2 * (AppConfig.currentFontHeight + AppConfig.columns));
                        // Scrolls to the first placed item. A negative y is moved by
                        // AppConfig.columns.
                        if (!MkBookApp.controller.isReaderActive())
                            for (int i = 0; i < items.size(); i++)
                                if (((Item) items.get(i)).y != -1) {
                                    if (((Item) items.get(i)).y < 0)
                                        screen.setScrollY(((Item) items.get(i)).y
                                                       + AppConfig.columns);
                                    else
                                        screen.setScrollY(((Item) items.get(i)).y);
                                    break;
                                }
                        MkBookApp.controller.resetCursor();
                        screen.setScrollX(screen.getScrollX()
                                       + (AppConfig.currentFontHeight + AppConfig.columns));
                        // The local reader waits for its page before it lays out another.
                        if (MkBookApp.controller.isReaderActive()) MkBookApp.controller.getBookReader().onPageLoaded(startIndex);
                        break;
                    }
                } else {
                    if (cursor >= 0 && !reachedStart)
                        item = (Item) items.get(cursor);
                    else if (screen.isBusy()) {
                        StatusReporter.reportSession();
                        MkBookApp.controller.dirty = true;
                        MkBookApp.controller.repaint();
                        screen.hasFocus = true;
                        running = false;
                        if (!MkBookApp.controller.isReaderActive())
                            for (int i = 0; i < items.size(); i++)
                                if (((Item) items.get(i)).y != -1) {
                                    if (((Item) items.get(i)).y < 0)
                                        screen.setScrollY(((Item) items.get(i)).y
                                                       + AppConfig.columns);
                                    else
                                        screen.setScrollY(((Item) items.get(i)).y);
                                    break;
                                }
                        screen.loadLayout();
                        if (endIndex == items.size() && screen.getLevel() == 7)
                            screen.setScrollX(screen.getScrollX()
                                           + 2 * (AppConfig.currentFontHeight + AppConfig.columns));
                        MkBookApp.controller.resetCursor();
                        if (MkBookApp.controller.isReaderActive()) MkBookApp.controller.getBookReader().onPageLoaded(startIndex);
                        break;
                    }
                }

                // Раскладка одного элемента
                if (item != null) {
                    switch (item.type) {
                        case 1:
                            layoutText((TextNode) item);
                            if (((TextNode) item).ranges == null) {
                                item.height = lineHeight + spacing;
                                item.width = font.stringWidth(((TextNode) item).text);
                                break;
                            }
                            item.height = ((TextNode) item).ranges.length * (lineHeight + spacing);
                            item.width = lineWidth;
                            break;
                        case 2:
                        case 6:
                            // Only the first item of these types after configuration records its
                            // index in selEnd and updates the status view. initialized is cleared
                            // here.
                            if (initialized) {
                                initialized = false;
                                if (forward) screen.selEnd = endIndex;
                                else screen.selEnd = cursor;
                                MkBookApp.controller.bookView.page.updateFocus(6, screen.selEnd, items);
                            }
                            layoutText((TextNode) item);
                            if (((TextNode) item).ranges == null) {
                                item.height = lineHeight + spacing;
                                item.width = font.stringWidth(((TextNode) item).text);
                                break;
                            }
                            item.height = ((TextNode) item).ranges.length * (lineHeight + spacing);
                            item.width = lineWidth;
                            break;
                        case 3: {
                            ImageEntry imgItem = (ImageEntry) item;
                            // Внешние картинки при выключенном выравнивании не показываются
                            if (alignment != 0 && !imgItem.url.startsWith("local")) {
                                imgItem.icon = null;
                                placeItem(1, 1, imgItem.layout, imgItem);
                                break;
                            }
                            // A non-empty non-local image starts on a new line unless the item
                            // before it is already a kind-1 line break.
                            if (!imgItem.url.startsWith("local") && !imgItem.url.equals("")) {
                                if (forward) {
                                    if (endIndex - 1 >= 0) {
                                        Item prev = (Item) items.get(endIndex - 1);
                                        if (prev.type != 8 || ((ControlItem) prev).kind != 1) {
                                            // Картинка с новой строки
                                            cursorX = 0;
                                            if (lineMaxX == 0)
                                                lineX = lineHeight + spacing;
                                            else
                                                lineX = lineMaxX + spacing;
                                        }
                                    }
                                } else {
                                    if (cursor + 1 < items.size()) {
                                        Item next = (Item) items.get(cursor + 1);
                                        if (next.type != 8 || ((ControlItem) next).kind != 1) {
                                            columnY = lineWidth;
                                            columnMaxY = pageMaxY - spacing;
                                        }
                                    }
                                }
                            }
                            placeItem(imgItem.width, imgItem.height, imgItem.layout, imgItem);
                            // После картинки текст продолжается с новой строки
                            if (!imgItem.url.startsWith("local") && !imgItem.url.equals("")) {
                                if (forward) {
                                    if (endIndex < items.size()) {
                                        Item next = (Item) items.get(endIndex);
                                        if (next.type != 8 || ((ControlItem) next).kind != 1) {
                                            cursorX = 0;
                                            if (lineMaxX == 0)
                                                lineX = lineHeight + spacing;
                                            else
                                                lineX = lineMaxX + spacing;
                                        }
                                    }
                                } else {
                                    if (cursor >= 0) {
                                        Item prev = (Item) items.get(cursor);
                                        if (prev.type != 8 || ((ControlItem) prev).kind != 1) {
                                            columnY = lineWidth;
                                            columnMaxY = pageMaxY - spacing;
                                        }
                                    }
                                }
                            }
                            if (imgItem.url.startsWith("local"))
                                imgItem.y += (lineHeight - imgItem.height) / 2;
                            break;
                        }
                        case 4: {
                            if (initialized) {
                                initialized = false;
                                if (forward) screen.selEnd = endIndex;
                                else screen.selEnd = cursor;
                                MkBookApp.controller.bookView.page.updateFocus(6, screen.selEnd, items);
                            }
                            LinkItem li = (LinkItem) item;
                            li.height = lineHeight + 2;
                            // Full-width field unless kind is 3 or 6 with no hint. Those get
                            // the width of "12345" plus 34.
                            if (li.kind != 3 && li.kind != 6 || li.hint != null) {
                                li.width = lineWidth;
                            } else {
                                li.width = font.stringWidth("12345") + 10 + 24;
                            }
                            // Placement reserves spacing below the field, but the stored height
                            // excludes it.
                            placeItem(li.width, li.height + spacing, li.layout, li);
                            break;
                        }
                        case 5: {
                            if (initialized) {
                                initialized = false;
                                if (forward) screen.selEnd = endIndex;
                                else screen.selEnd = cursor;
                                MkBookApp.controller.bookView.page.updateFocus(6, screen.selEnd, items);
                            }
                            SelectItem sel = (SelectItem) item;
                            // The list box takes half the line. Its height is one row per option
                            // plus 4, and it is always left aligned.
                            sel.width = lineWidth / 2;
                            sel.height = sel.choices.length * (lineHeight + spacing) + 4;
                            placeItem(sel.width, sel.height, (byte) 1, sel);
                            item.height = ((SelectItem) item).height;
                            item.width = ((SelectItem) item).width;
                            break;
                        }
                        case 8: {
                            ControlItem struct = (ControlItem) item;
                            switch (struct.kind) {
                                case 1:
                                case 9: {
                                    // Перевод строки (с отступом)
                                    int gap = 11;
                                    if (struct.kind == 9)
                                        gap = 5;
                                    if (forward) {
                                        cursorX = 0;
                                        if (lineMaxX == 0)
                                            lineX = struct.align * gap;
                                        else {
                                            // One unit of the gap is dropped unless the previous
                                            // item is also a kind-1 break. For example align 2
                                            // after text gives lineX = lineMaxX + 11 + spacing.
                                            int br = 1;
                                            if (endIndex - 1 >= 0 && ((Item) items.get(endIndex - 1)).type == 8
                                                    && ((ControlItem) items.get(endIndex - 1)).kind == 1)
                                                br = 0;
                                            lineX = lineMaxX + (struct.align - br) * gap + spacing;
                                        }
                                        if (lineMaxX < lineX) lineMaxX = lineX;
                                        screen.setScrollX(lineMaxX);
                                        break;
                                    }
                                    columnY = lineWidth;
                                    int br = 1;
                                    if (cursor + 1 < items.size() && ((Item) items.get(cursor + 1)).type == 8
                                            && ((ControlItem) items.get(cursor + 1)).kind == 1)
                                        br = 0;
                                    columnMaxY = pageMaxY - (struct.align - br) * gap - spacing;
                                    if (pageMaxY > columnMaxY) pageMaxY = columnMaxY;
                                    screen.setScrollY(pageMaxY);
                                    break;
                                }
                                case 2:
                                    // Горизонтальный отступ
                                    if (forward) {
                                        cursorX += struct.align * margin;
                                        // An indent that reaches the line width wraps to the next
                                        // line.
                                        if (cursorX >= lineWidth) {
                                            cursorX = 0;
                                            lineX = lineMaxX + spacing;
                                        }
                                        break;
                                    }
                                    columnY -= struct.align * margin;
                                    if (columnY <= 0) {
                                        columnY = lineWidth;
                                        columnMaxY = pageMaxY - spacing;
                                        pageMaxY = columnMaxY;
                                    }
                                    break;
                                case 3:
                                    // Начало/конец группы выравнивания
                                    if (forward) {
                                        // The second kind-3 marker closes the group and aligns its
                                        // line, unless align is 1 (forward) or 3 (backward).
                                        if (inTable) {
                                            if (struct.align != 1)
                                                alignLine(struct.align);
                                            tableRows = 0;
                                            inTable = false;
                                            break;
                                        }
                                        tableStart = endIndex;
                                        inTable = true;
                                        break;
                                    }
                                    if (inList) {
                                        if (struct.align != 3)
                                            alignLine(struct.align);
                                        listItems = 0;
                                        inList = false;
                                        break;
                                    }
                                    inList = true;
                                    break;
                                case 4:
                                    // Разделитель
                                    if (forward) {
                                        // A separator takes 10 above and 10 below, and its own y
                                        // is the line top between them.
                                        cursorX = 0;
                                        if (lineMaxX != 0)
                                            lineX = lineMaxX + 10;
                                        struct.x = 0;
                                        struct.y = lineX;
                                        lineX += 10;
                                        struct.lineBreak = true;
                                        cursorX = 0;
                                        break;
                                    }
                                    if (columnMaxY != 0)
                                        columnMaxY = pageMaxY - 15;
                                    struct.x = 0;
                                    struct.y = columnMaxY - lineHeight;
                                    struct.lineBreak = true;
                                    columnY = lineWidth;
                                    break;
                                case 5:
                                    // Начало/конец обтекания картинки
                                    screen.bold = true;
                                    // Float markers act only with alignment 0. The first opens a
                                    // pending wrap; the second restores the width and moves the
                                    // line below the image bottom.
                                    if (alignment == 0) {
                                        if (firstBreak) {
                                            pendingBreak = true;
                                            firstBreak = false;
                                        } else {
                                            MkBookApp.controller.dirty = true;
                                            MkBookApp.controller.repaint();
                                            MkBookApp.controller.resetCursor();
                                            firstBreak = true;
                                            pendingBreak = false;
                                            breakOffset = 0;
                                            lineWidth = savedLineWidth;
                                            columns = lineWidth / margin;
                                            if (lineX < breakTarget) {
                                                lineX = breakTarget;
                                                lineMaxX = breakTarget + spacing;
                                            }
                                            breakTarget = 0;
                                            screen.setScrollX(lineMaxX);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 9: {
                            boolean doLayout = true;
                            TextBuffer pre = (TextBuffer) item;
                            if (wrapEnabled) {
                                // With wrapping on, a buffer ends the pass in its direction.
                                // Backward, only the buffer at startLine is laid out again,
                                // and the pass goes on above it to what stands before the text.
                                if (forward) {
                                    reachedEnd = true;
                                } else {
                                    reachedStart = cursor != startLine;
                                    if (cursor != startLine) doLayout = false;
                                }
                            }
                            // Placeholder height, replaced below once the rows are known.
                            pre.height = 1000000;
                            pre.width = lineWidth;
                            if (doLayout) {
                                if (pre.text != null && !pre.text.equals("")) {
                                    if (forward) {
                                        // A segment that begins a paragraph begins a row of its own.
                                        if (cursorX > 0 && pre.text.charAt(0) == '\u00a7') {
                                            cursorX = 0;
                                            lineX = lineMaxX + spacing;
                                        }
                                        pre.x = cursorX;
                                        pre.y = lineX;
                                        pre.reset(true);
                                        if (offset > 0) {
                                            // Resuming inside the buffer. The middle row pair is
                                            // pointed at offset so forward paging starts at that
                                            // character and not at the text start.
                                            pre.rowStart = pre.ranges.length / 2;
                                            pre.rowEnd = pre.rowStart - 1;
                                            pre.ranges[pre.rowStart][0] = offset;
                                            pre.ranges[pre.rowEnd][1] = offset;
                                        } else {
                                            pre.rowEnd = -1;
                                        }
                                        pre.ranges = Paginator.getInstance().paginateForward(
                                            pre.text, pre.ranges[pre.rowStart][0], -1,
                                            font, lineWidth, lineWidth - cursorX, columns, pre, this);
                                        pre.dirty = true;
                                        if (pre.text != null && pre.ranges != null && !pre.text.equals("")) {
                                            if (pre.ranges.length >= 1) {
                                                cursorX = font.stringWidth(pre.text.substring(
                                                    pre.ranges[pre.ranges.length - 1][0],
                                                    pre.ranges[pre.ranges.length - 1][1]));
                                                cursorX = font.stringWidth(pre.text.substring(
                                                    pre.ranges[pre.ranges.length - 1][0],
                                                    pre.ranges[pre.ranges.length - 1][1]));
                                                // Advances by the rows added in this pass minus the
                                                // one already counted as the current line.
                                                lineX += (pre.selectEnd - 1) * (lineHeight + spacing);
                                                lineMaxX = lineX + lineHeight;
                                                screen.setScrollX(lineX - (lineHeight + spacing));
                                                pre.rowStart = pre.ranges.length;
                                                // When the buffer has fewer rows than fit on screen,
                                                // the last selectEnd rows are shown.
                                                if (pre.selectEnd < maxLines) {
                                                    // Видимые строки — последние selectEnd
                                                    pre.lastRow = pre.ranges.length - 1;
                                                    pre.rowCount = pre.ranges.length - pre.selectEnd;
                                                    pre.rows = new char[maxLines][];
                                                    pre.tail = -1;
                                                    pre.scroll(0, pre.lastRow - pre.rowCount + 1);
                                                    if (offset == 0)
                                                        screen.setScrollX(screen.getScrollX()
                                                            + (pre.selectEnd * (lineHeight + spacing) - spacing));
                                                }
                                            } else {
                                                pre.ranges = null;
                                            }
                                        }
                                    } else {
                                        if (pre.ranges == null) {
                                            pre.reset(true);
                                        }
                                        // A last range ending at 0 means the backward start was
                                        // never set. It is set to the text length so backward
                                        // paging runs from the end of the text.
                                        if (pre.ranges[pre.ranges.length - 1][1] == 0) {
                                            pre.rowCount = pre.ranges.length - 1;
                                            pre.lastRow = pre.rowCount;
                                            pre.rowEnd = pre.ranges.length - 1;
                                            pre.rowStart = pre.ranges.length;
                                            pre.ranges[pre.rowEnd][1] = pre.text.length();
                                        } else {
                                            columnMaxY -= spacing;
                                        }
                                        if (pre.rowEnd == -1) {
                                            pre.rowCount = pre.ranges.length - 1;
                                            pre.lastRow = pre.rowCount;
                                            pre.rowEnd = pre.ranges.length - 1;
                                            pre.rowStart = pre.ranges.length;
                                            pre.ranges[pre.rowEnd][1] = pre.text.length();
                                        }
                                        // The text's last row ends a line of its own, whatever width the pass left.
                                        pre.ranges = Paginator.getInstance().paginateBackward(
                                            pre.text, pre.ranges[pre.rowEnd][1], -1,
                                            font, lineWidth, lineWidth, columns, pre, this);
                                        pre.dirty = true;
                                        pre.rowEnd = -1;
                                        // A text shorter than a screen shows its rows from its last.
                                        if (pre.rows == null) onBackwardRows(pre, true);
                                        // Rows shown from the end of the text, fewer than fit,
                                        // take in the rows laid out above them.
                                        if (pre.rows != null && pre.lastRow == pre.ranges.length - 1) {
                                            int grow = pre.rows.length - (pre.lastRow - pre.rowCount + 1);
                                            if (grow > pre.rowCount) grow = pre.rowCount;
                                            pre.rowCount -= grow;
                                            pre.scroll(-grow, 0);
                                        }
                                        columnY = lineWidth - font.stringWidth(pre.text.substring(
                                                    pre.ranges[0][0], pre.ranges[0][1]));
                                        // Продолжение того же буфера ниже задаёт нижнюю границу
                                        if (cursor + 1 <= items.size() - 1 && offset == pre.text.length()
                                                && ((Item) items.get(cursor + 1)).type == 9
                                                && ((TextBuffer) items.get(cursor + 1)).y != -1
                                                && ((TextBuffer) items.get(cursor + 1)).y != columnMaxY)
                                            columnMaxY = ((TextBuffer) items.get(cursor + 1)).y;
                                        columnMaxY -= (pre.selectStart - 1) * (lineHeight + spacing);
                                        // The text's first row begins a line of its own.
                                        pre.x = 0;
                                        pre.y = columnMaxY - lineHeight - spacing;
                                        pageMaxY = pre.y;
                                        if (columnY - margin <= 0) {
                                            columnY = lineWidth;
                                            columnMaxY = pageMaxY - spacing;
                                        }
                                        screen.setScrollY(pageMaxY + 4 * lineHeight + spacing);
                                        MkBookApp.controller.dirty = true;
                                        MkBookApp.controller.repaint();
                                        MkBookApp.controller.resetCursor();
                                    }
                                } else if (forward) {
                                    reachedEnd = true;
                                } else {
                                    reachedStart = true;
                                }
                            }
                            if (pre.ranges == null) {
                                pre.height = lineHeight + spacing;
                            } else {
                                // Rows between rowEnd and rowStart, exclusive. For example
                                // rowEnd -1 and rowStart 5 give 5 rows; with lineHeight 14 and
                                // spacing 2 that is 80.
                                pre.height = (pre.rowStart - pre.rowEnd - 1) * (lineHeight + spacing);
                            }
                            if (doLayout) {
                                // Близко к концу текста — продолжаем раскладку дальше. Online,
                                // what follows the text is laid out at once: no later pass starts
                                // nearer its end (the local reader's onScroll starts one).
                                if (pre.text != null && (pre.text.length() - offset < 2 * maxLines * columns || !MkBookApp.controller.isReaderActive()) && wrapEnabled) {
                                    if (forward) {
                                        reachedEnd = false;
                                    } else {
                                        reachedStart = false;
                                    }
                                }
                                // A segment not yet taken in ends the pass: what follows it
                                // comes after the text's last segment.
                                if (forward && "".equals(pre.text)) reachedEnd = true;
                                if (forward) {
                                    // offset applies only to the first forward pass through a
                                    // buffer; later buffers start from their beginning.
                                    offset = -1;
                                }
                            }
                            break;
                        }
                        case 10: {
                            if (initialized) {
                                initialized = false;
                                if (forward) screen.selEnd = endIndex;
                                else screen.selEnd = cursor;
                                MkBookApp.controller.bookView.page.updateFocus(6, screen.selEnd, items);
                            }
                            MenuItem menu = (MenuItem) item;
                            if (menu.icon != null) {
                                item.width = menu.icon.getWidth() + menu.font.stringWidth(menu.titleText);
                            } else {
                                item.width = font.stringWidth(menu.titleText);
                            }
                            // Height is two font lines plus twice AppConfig.columns, or the icon
                            // height if that is larger.
                            item.height = menu.font.getHeight() + menu.font.getHeight() + 2 * AppConfig.columns;
                            if (menu.icon != null) {
                                int height = menu.icon.getHeight();
                                if (height > item.height) item.height = height;
                            }
                            int prevLineX = lineX;
                            byte mode = item.layout;
                            // Mode 4 is placed as left aligned here.
                            if (item.layout == 4) {
                                mode = 1;
                            }
                            placeItem(item.width, item.height, mode, item);
                            // If placement kept the same line, the next item starts on a new line
                            // below the lowest bottom.
                            if (prevLineX == lineX) {
                                lineX = item.y + item.height;
                                lineX = lineMaxX;
                                cursorX = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Обтекание картинки: сужаем строку до её нижнего края
                    if (pendingBreak) {
                        // breakTarget still 0 means no image is active yet. Any non-image item
                        // just saves the width, so the break stays pending until an image arrives.
                        if (0 == breakTarget) {
                            if (item.type == 3 && alignment == 0) {
                                ImageEntry wrapIm = (ImageEntry) item;
                                savedLineWidth = lineWidth;
                                // Narrows the text column by the image width plus 2. For example
                                // 240 - 80 - 2 = 158; with margin 6 that gives 26 columns.
                                lineWidth = lineWidth - wrapIm.width - 2;
                                columns = lineWidth / margin;
                                breakTarget = wrapIm.height + wrapIm.y;
                                // Only a mode-1 (left) image pushes later non-text items right by
                                // its width plus 4.
                                if (wrapIm.layout == 1)
                                    breakOffset = wrapIm.width + 4;
                                cursorX = 0;
                                lineX = wrapIm.y;
                                lineMaxX = wrapIm.y;
                            } else {
                                savedLineWidth = lineWidth;
                            }
                        } else if (item.type != 8) {
                            // The first non-control item at or below the image bottom ends the
                            // wrap and restores the full width.
                            if (item.y >= breakTarget) {
                                pendingBreak = false;
                                breakOffset = 0;
                                lineWidth = savedLineWidth;
                                columns = lineWidth / margin;
                            }
                            if (breakOffset > 0 && item.type != 1
                                           && item.type != 6
                                           && item.type != 2) {
                                item.x += breakOffset;
                            }
                        }
                    }

                    // Переход к следующему элементу
                    if (forward) {
                        // A line filled to lineWidth wraps before the next item.
                        if (cursorX >= lineWidth) {
                            cursorX = 0;
                            lineX = lineMaxX + spacing;
                        }
                        if (inTable) tableRows++;
                        endIndex++;
                    } else {
                        if (columnY <= 0) {
                            columnY = lineWidth;
                            columnMaxY = pageMaxY - spacing;
                        }
                        if (inList) listItems++;
                        cursor--;
                    }
                }

                // Периодическая перерисовка и пауза
                if (checkCount >= checkInterval && item != null) {
                    checkCount = 0;
                    // Repaints only while the item lies within one page below selStart.
                    if (endIndex != 0 && item.y - screen.selStart < pageHeight) {
                        MkBookApp.controller.dirty = true;
                        MkBookApp.controller.repaint();
                    }
                    long now = System.currentTimeMillis();
                    // Sleeps for what is left of delay, measured from the start of this step.
                    // After a sleep the yield is skipped.
                    if (now - startTime < delay) {
                        try {
                            Thread.sleep(delay - (now - startTime));
                        } catch (Exception sleepEx) {
                            // прерванная пауза не мешает раскладке
                        }
                        continue;
                    }
                    Thread.yield();
                }
            }
            running = false;
            Paginator.getInstance().setCancelled(false);
            // The page is in (busy): a text shorter than a screen, or rows laid out before
            // loadContent set isLoading, did not start the sync queue in onForwardRows, so it
            // starts here.
            if (AppConfig.isLoading && !PageSyncQueue.getInstance(MkBookApp.controller).isLoading()) {
                PageSyncQueue.getInstance(MkBookApp.controller).processQueue();
                AppConfig.isLoading = false;
            }
        } catch (Exception e) {
            // ошибка раскладки прерывает цикл
        }
    }

    // Раскладка текстового узла с переносом строк
    private void layoutText(TextNode text) {
        if (text.layout == 4) {
            // Текст до конца строки
            placeItem(lineWidth - cursorX - 1, lineHeight, (byte) 1, text);
            return;
        }

        text.reset(true);
        if (forward) {
            if (pendingBreak) {
                // Строки рядом с картинкой разбиваются по суженной ширине
                int lines = (breakTarget - lineX) / (lineHeight + spacing) + 1;
                int startPos = 0;
                int[][] ranges = new int[1][2];
                boolean first = true;
                for (;;) {
                    int[][] chunk = Paginator.getInstance().paginateForward(
                        text.text, startPos, lines, font,
                        lineWidth, lineWidth - cursorX, columns, text, null);
                    if (first) {
                        ranges = text.ranges;
                        if (breakOffset > 0) {
                            text.lineCount += chunk.length;
                            text.pageSize = breakOffset;
                        }
                    }
                    int start = 0;
                    int[][] merged;
                    // If the chunk starts where the kept ranges start, it replaces them. Otherwise
                    // it is appended after the ranges kept from the narrow part.
                    if (ranges[0][0] == chunk[0][0]) {
                        merged = new int[chunk.length][2];
                    } else {
                        merged = new int[ranges.length + chunk.length][2];
                        for (int i = 0; i < ranges.length; i++) {
                            merged[i] = ranges[i];
                        }
                        start = ranges.length;
                    }
                    int i = start;
                    int k = 0;
                    while (i < merged.length) {
                        merged[i] = chunk[k];
                        i++;
                        k++;
                    }
                    text.ranges = merged;
                    if (text.ranges == null) {
                        return;
                    }
                    if (!pendingBreak || text.ranges.length != lines) {
                        break;
                    }
                    // The narrow rows are full and text remains. The full width is restored and
                    // paging goes on from the last row's end with no row limit. The narrow rows
                    // are copied so the next merge keeps them.
                    if (text.ranges[text.ranges.length - 1][1] < text.text.length()) {
                        // Картинка закончилась — остаток текста на полную ширину
                        pendingBreak = false;
                        breakOffset = 0;
                        lineWidth = savedLineWidth;
                        columns = lineWidth / margin;
                        startPos = text.ranges[text.ranges.length - 1][1];
                        lines = -1;
                        ranges = new int[text.ranges.length][2];
                        for (int j = 0; j < ranges.length; j++) {
                            ranges[j][0] = text.ranges[j][0];
                            ranges[j][1] = text.ranges[j][1];
                        }
                        first = false;
                    } else if (text.ranges[text.ranges.length - 1][1] == text.text.length()) {
                        break;
                    }
                    // Lowers the row budget for the next chunk. After the switch to full width it
                    // starts from -1, which is the unlimited value passed to the paginator.
                    lines -= text.ranges.length;
                }
            } else {
                text.ranges = Paginator.getInstance().paginateForward(
                    text.text, 0, -1, font,
                    lineWidth, lineWidth - cursorX, columns, text, null);
            }
            // A single row is treated as inline text. ranges is set to null so callers size it as
            // one line of its own width.
            if (text.ranges != null && text.ranges.length != 1) {
                text.x = cursorX;
                text.y = lineX;
                cursorX = font.stringWidth(text.text.substring(
                    text.ranges[text.ranges.length - 1][0], text.ranges[text.ranges.length - 1][1]));
                lineX += (text.ranges.length - 1) * (lineHeight + spacing);
                lineMaxX = lineX + lineHeight;
                screen.setScrollX(lineMaxX);
                return;
            }
            text.ranges = null;
            placeItem(font.stringWidth(text.text), lineHeight, text.layout, text);
            return;
        }
        text.ranges = Paginator.getInstance().paginateBackward(
            text.text, text.text.length(), -1, font,
            lineWidth, columnY, columns, text, null);
        if (text.ranges == null) return;
        if (text.ranges.length == 1) {
            text.ranges = null;
            placeItem(font.stringWidth(text.text), lineHeight, text.layout, text);
            return;
        }
        columnY = lineWidth - font.stringWidth(text.text.substring(
            text.ranges[0][0], text.ranges[0][1]));
        columnMaxY = pageMaxY - (text.ranges.length - 1) * (lineHeight + spacing);
        text.x = columnY;
        text.y = columnMaxY - lineHeight;
        pageMaxY = text.y;
        screen.setScrollY(pageMaxY);
    }

    // Позиционирование элемента по режиму выравнивания (1 — влево, 2 — по центру, 3 — вправо)
    private void placeItem(int width, int height, byte mode, Item item) {
        if (forward) {
            // Inside an alignment group items are packed left (forward) or right (backward).
            // alignLine shifts them once the group closes.
            if (inTable) mode = 1;
            switch (mode) {
                case 1:
                    // Left mode wraps when the item would reach the right edge. In that case it
                    // starts at x 0 below the lowest bottom.
                    if (cursorX + width >= lineWidth) {
                        item.x = 0;
                        item.y = lineMaxX + spacing;
                    } else {
                        item.x = cursorX;
                        item.y = lineX;
                    }
                    break;
                case 2:
                    // Centre and right compute x first and drop to a new line if the cursor is
                    // already past it. For example lineWidth 240 and width 100 centre at x 70.
                    item.x = (lineWidth - width) / 2;
                    if (cursorX > item.x) {
                        item.y = lineMaxX + spacing;
                    } else {
                        item.y = lineX;
                    }
                    break;
                case 3:
                    item.x = lineWidth - width;
                    if (cursorX > item.x) {
                        item.y = lineMaxX + spacing;
                    } else {
                        item.y = lineX;
                    }
                    break;
                default:
                    break;
            }
            // cursorX becomes the item's right edge and lineX its top. lineMaxX only grows.
            cursorX = item.x + width;
            lineX = item.y;
            if (lineMaxX < item.y + height) lineMaxX = item.y + height;
            screen.setScrollX(lineMaxX);
        } else {
            if (inList) mode = 3;
            switch (mode) {
                case 1:
                    item.x = 0;
                    // Backward, an item that does not fit right of the free edge goes on the line
                    // above pageMaxY.
                    if (columnY < item.x + width) item.y = pageMaxY - spacing - height;
                    else item.y = columnMaxY - height;
                    break;
                case 2:
                    item.x = (lineWidth - width) / 2;
                    if (columnY < item.x + width) item.y = pageMaxY - spacing - height;
                    else item.y = columnMaxY - height;
                    break;
                case 3:
                    if (width > columnY) {
                        columnY = lineWidth;
                        columnMaxY = pageMaxY - spacing;
                    }
                    item.x = columnY - width;
                    item.y = columnMaxY - height;
                    break;
                default:
                    break;
            }
            columnY = item.x;
            columnMaxY = item.y + height;
            // Running past the left edge starts a new line above.
            if (columnY < 0) {
                columnY = lineWidth;
                columnMaxY = columnMaxY - height - spacing;
                pageMaxY = columnMaxY;
            }
            if (pageMaxY > item.y)
                pageMaxY = item.y;
            screen.setScrollY(pageMaxY);
        }
    }

    // Выравнивание строки, собранной внутри группы выравнивания
    private void alignLine(byte mode) {
        if (forward) {
            if (tableRows == 0) return;
            // Первый видимый элемент группы, пропуская управляющие
            int rowStart = tableStart;
            Item it;
            for (;;) {
                it = (Item) items.get(rowStart);
                if (it.type == 8 || it.type == 7) {
                    rowStart++;
                    continue;
                }
                break;
            }
            // Aligns only if the group's first item is still on the current line.
            if (((Item) items.get(rowStart)).y == lineX) {
                switch (mode) {
                    case 2: {
                        Item start = (Item) items.get(rowStart);
                        if (start.x > (lineWidth - (cursorX - start.x)) / 2) {
                            cursorX = 0;
                            lineX = lineMaxX + spacing;
                        }
                        // Centres the group's span. For example lineWidth 240, start.x 0 and
                        // cursorX 100 give extra 70.
                        int extra = (lineWidth - cursorX + start.x) / 2 - start.x;
                        for (int j = rowStart; j < endIndex; j++) {
                            Item jt = (Item) items.get(j);
                            if (jt.type != 8 && jt.type != 7)
                                ((Item) items.get(j)).x += extra;
                        }
                        cursorX += extra;
                        return;
                    }
                    case 3: {
                        Item start = (Item) items.get(rowStart);
                        // Right alignment moves the group by the free space left on the line. For
                        // example 240 - 100 = 140.
                        int extra = lineWidth - cursorX + start.x - start.x;
                        for (int j = rowStart; j < endIndex; j++) {
                            Item jt = (Item) items.get(j);
                            if (jt.type != 8 && jt.type != 7)
                                ((Item) items.get(j)).x += extra;
                        }
                        cursorX = lineWidth;
                        break;
                    }
                    default:
                        break;
                }
            }
            return;
        }
        if (listItems == 0) return;
        int colStart = 1;
        Item it;
        for (;;) {
            it = (Item) items.get(cursor + colStart);
            if (it.type == 8 || it.type == 7) {
                colStart++;
                continue;
            }
            break;
        }
        // Выравниваем, только если группа занимает одну строку
        if (((Item) items.get(cursor + colStart)).y + ((Item) items.get(cursor + colStart)).height
                > ((Item) items.get(cursor + colStart + listItems - 1)).y
                || ((Item) items.get(cursor + colStart + listItems - 1)).y == -1) {
            switch (mode) {
                case 1: {
                    int shift = ((Item) items.get(cursor + colStart)).x;
                    int base = cursor + colStart;
                    for (int k = 0; k < listItems; k++)
                        ((Item) items.get(base + k)).x -= shift;
                    columnY = 0;
                    break;
                }
                case 2: {
                    // Centre moves the group left by half its first item's x. For example x 80
                    // gives a shift of 40.
                    int shift = ((Item) items.get(cursor + colStart)).x / 2;
                    int base = cursor + colStart;
                    for (int k = 0; k < listItems; k++)
                        ((Item) items.get(base + k)).x -= shift;
                    columnY -= shift;
                    return;
                }
                default:
                    break;
            }
        }
    }

    // Вызывается разбивщиком после раскладки строк буфера вперёд
    public final void onForwardRows(TextBuffer buffer, boolean visible) {
        MenuNode view = screen;
        AppConfig.pageReady = false;
        if (visible) {
            if (buffer.y < AppConfig.touchX && buffer.y >= 0) {
                buffer.rowCount = buffer.rowEnd + 1;
                // Counts the whole rows from the buffer top to the view bottom above the bars, as
                // itemCount does. For example 320 - 12 - 100 = 208 with 20-pixel rows gives 10 rows.
                buffer.lastRow = (AppConfig.touchX - MenuScreen.STATUS_BAR_HEIGHT - buffer.y) / (AppConfig.currentFontHeight + AppConfig.columns)
                    + buffer.rowEnd;
            } else {
                buffer.rowCount = buffer.rowEnd + 1;
                buffer.lastRow = buffer.rowEnd + 1;
            }
            buffer.rows = new char[AppConfig.itemCount][];
            buffer.tail = -1;
            buffer.scroll(0, buffer.lastRow - buffer.rowCount + 1);
            MkBookApp.controller.dirty = true;
            MkBookApp.controller.repaint();
            MkBookApp.controller.resetCursor();
            // The sync queue is started once if isLoading is set. Otherwise a sync is
            // requested, unless syncSkipOnce is set, which is cleared instead.
            if (AppConfig.isLoading && !PageSyncQueue.getInstance(MkBookApp.controller).isLoading()) {
                PageSyncQueue.getInstance(MkBookApp.controller).processQueue();
                AppConfig.isLoading = false;
            } else if (!AppConfig.syncSkipOnce) {
                AppConfig.syncRequested = true;
            } else {
                AppConfig.syncSkipOnce = false;
            }
            AppConfig.pagingForward = false;
            AppConfig.pagingBackward = false;
        }
        // The scroll grows by the visible rows minus one gap, whether or not the buffer is
        // visible.
        view.setScrollX(view.getScrollX() + (AppConfig.itemCount * (AppConfig.currentFontHeight + AppConfig.columns)
            - AppConfig.columns));
    }

    // Вызывается разбивщиком после раскладки строк буфера назад
    public final void onBackwardRows(TextBuffer buffer, boolean visible) {
        // Only the first call after rows were cleared sets the shown rows, to the last row.
        if (buffer.rows == null && visible) {
            buffer.rowCount = buffer.ranges.length - 1;
            buffer.lastRow = buffer.rowCount;
            buffer.rows = new char[AppConfig.itemCount][];
            buffer.tail = -1;
            buffer.scroll(0, buffer.lastRow - buffer.rowCount + 1);
        }
    }

    // Подготовка к раскладке: с сохранённой позиции или с полным сбросом
    private void startAt(boolean alignY) {
        screen.loaded = true;
        reachedEnd = false;
        reachedStart = false;
        inList = false;
        // Without a saved anchor, every tracker is reset.
        if (!alignY) {
            reset();
            return;
        }
        if (forward) {
            reachedEnd = false;
            endIndex = startIndex;
            ((TextBuffer) items.get(endIndex)).reset(true);
            if (endIndex > 0) {
                reachedStart = false;
            }
        } else {
            reachedStart = false;
            // reachedEnd is set so this pass only runs backward from startIndex.
            reachedEnd = true;
            endIndex = startIndex;
            cursor = endIndex;
            ((TextBuffer) items.get(cursor)).reset(true);
        }
    }

    // Полный сброс состояния раскладки
    private void reset() {
        screen.rowCount = startIndex;

        firstBreak = true;
        pendingBreak = false;
        breakOffset = 0;
        breakTarget = 0;

        cursorX = 0;
        lineX = 0;
        lineMaxX = 0;
        columnY = 0;
        columnMaxY = 0;
        pageMaxY = 0;
        inTable = false;
        tableRows = 0;
        tableStart = 0;
        inList = false;
        listItems = 0;

        // Есть ли на странице текстовый буфер
        boolean hasBuffer = false;
        if (items != null)
            for (int i = 0; i < items.size(); i++)
                if (((Item) items.get(i)).type == 9) {
                    hasBuffer = true;
                    break;
                }
        if (hasBuffer) {
            // Starting at the very beginning of the list. Otherwise layout resumes at startIndex.
            if (offset <= 0 && startIndex <= 0) {
                if (forward) {
                    endIndex = startIndex;
                    cursor = endIndex - 1;
                } else {
                    cursor = startIndex;
                    endIndex = cursor + 1;
                }
            } else {
                endIndex = startIndex;
                // A non-zero offset sets cursor to endIndex so the buffer is laid out in both
                // directions from offset.
                if (offset == 0) cursor = endIndex - 1;
                else cursor = endIndex;
                columnY = lineWidth;
            }
        } else {
            endIndex = startIndex;
            if (startIndex > 0) {
                // Откат назад до ближайшего управляющего элемента-разрыва
                int origin = endIndex;
                int i = origin;
                int found;
                for (;;) {
                    // Walks back from startIndex itself to the nearest control item that is not an
                    // indent. After a kind-1 break, layout starts at the next item. If none is
                    // found, startIndex is kept.
                    if (((Item) items.get(i)).type == 8 && ((ControlItem) items.get(i)).kind != 2) {
                        found = ((ControlItem) items.get(i)).kind == 1 ? i + 1 : i;
                        break;
                    }
                    if (--i < 0) {
                        found = origin;
                        break;
                    }
                }
                endIndex = found;
                startIndex = endIndex;
                cursor = endIndex - 1;
                // Starting at index 0 leaves nothing to lay out backward.
                if (endIndex == 0) {
                    screen.setScrollY(0);
                    cursor = -1;
                }
            } else
                cursor = -1;
        }
        if (startIndex > 0) reachedStart = false;
    }

    // Продолжение раскладки от позиции уже размещённого элемента
    public final void scrollTo(boolean isHorizontal, int index) {
        if (items != null && index < items.size()) {
            Item entry = (Item) items.get(index);
            // Items not yet placed (x and y both -1) give no position to resume from.
            if (entry.x == entry.y && entry.x == -1) {
                return;
            }
            if (isHorizontal) {
                screen.setScrollX(entry.y);
                cursorX = entry.x;
                lineX = entry.y;
                lineMaxX = entry.y;
                return;
            }
            screen.setScrollY(entry.y);
            columnY = entry.x;
            columnMaxY = entry.y + lineHeight;
            pageMaxY = entry.y;
            // A free edge narrower than margin counts as a full line, so backward layout starts
            // one row higher.
            if (columnY < margin) {
                columnMaxY -= lineHeight + spacing;
                pageMaxY -= lineHeight + spacing;
            }
        }
    }
}
