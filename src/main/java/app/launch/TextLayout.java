/*
 * Assigns x and y positions to every item of a page's item list, one item per loop step, so the
 * page can be drawn and scrolled. A pass first lays items out forward from endIndex, tracking the
 * current line in cursorX, lineTop and lineBottom. When forward items run out or a text buffer
 * stops it, the pass turns and places items upward from cursor, using backX, backTop and
 * backLineBottom. configure queues the pass on the worker thread, which calls execute; configureAt
 * runs it at once in the caller's thread. While a text buffer is paginated, the Paginator calls
 * back onForwardRows or onBackwardRows. The pass ends once both directions are done and the page
 * reports complete; it then sets the page extents, updates the scroll bar and notifies the reader.
 */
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

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import midlet.MkBookApp;

import worker.BackgroundJob;
import worker.QueueWorker;

// Раскладчик текста: вычисляет позиции элементов страницы,
// двигаясь вперёд (endIndex) или назад (cursor) от стартового элемента.
public final class TextLayout implements BackgroundJob {
    /**
     * Holds the LastReadRecorder singleton fetched in the constructor; a finishing pass calls the
     * static recordLastRead instead of using this field.
     */
    private LastReadRecorder recorder;
    /**
     * Worker that receives this job from configure and later calls execute on its own thread.
     */
    private QueueWorker host;
    /**
     * Set when layoutLoop starts and cleared when a pass finishes or the loop exits, so isRunning
     * tells other threads whether a pass is under way.
     */
    private boolean running;
    /**
     * Target length in milliseconds of the step that closes each batch: 40 for queued passes, 0
     * for configureAt, in which case the sleep branch is never taken.
     */
    private long delay;
    /**
     * Number of steps between repaint and pause checks: 20 for queued passes, the whole list size
     * for configureAt.
     */
    private int checkInterval;
    /**
     * Passed by execute to startAt: true continues from startIndex keeping the line state, false
     * runs reset and recomputes every position.
     */
    private boolean resume;
    /**
     * Set by stop and cleared at the start of each pass; layoutLoop honours it only once the page
     * reports complete.
     */
    private boolean stopRequested;
    // Текущий экран и список элементов
    private MenuNode page;
    private ItemList items;
    // Размеры области вывода
    private int lineWidth, pageHeight, startIndex, offset, lineHeight, charWidth, spacing;
    /**
     * With 0, non-local images keep their size and the kind-5 wrap markers take effect; any other
     * value places non-local images as 1 by 1 with no icon.
     */
    private byte imageMode;
    private Font font;
    /**
     * Characters per line handed to the Paginator; recomputed as lineWidth / charWidth whenever a
     * wrap narrows or restores lineWidth.
     */
    private int columns;
    /**
     * Rows that fit on screen; decides which buffer rows become visible and how close to the text
     * end a pass keeps going past a buffer.
     */
    private int maxLines;
    /**
     * Direction of the current step. It starts as configured and becomes false when the forward
     * side is done; nothing in layoutLoop sets it back to true.
     */
    private boolean forward;
    /**
     * Per-direction stop flags cleared by startAt; text buffers set them, and a set flag makes the
     * loop turn or finish even though items remain on that side.
     */
    private boolean reachedEnd;
    private boolean reachedStart;
    /**
     * Index of the next item to lay out forward; every step that lays out forward increments it.
     */
    private int endIndex;
    /**
     * Index of the next item to lay out backward; -1 means nothing remains above, and every
     * backward step decrements it.
     */
    private int cursor;
    /**
     * True from configuration until the first item of type 2, 4, 5, 6 or 10 is laid out; that
     * item's index becomes page.focusIndex.
     */
    private boolean focusPending;
    // Позиция при раскладке вперёд
    private int cursorX;
    /**
     * lineTop is the top y of the current line and lineBottom the lowest bottom reached on it. Both
     * are vertical values, since placeItem copies lineTop into item.y.
     */
    private int lineTop;
    private int lineBottom;
    // Позиция при раскладке назад
    private int backX;
    /**
     * backX is the free left edge of the line filled backward, backLineBottom the bottom of that
     * line and backTop the highest top reached so far; the next backward item must fit left of
     * backX.
     */
    private int backLineBottom;
    private int backTop;
    /**
     * When true, a text buffer (type 9) stops the pass in its direction unless the text end is
     * near, so only text around offset is laid out.
     */
    private boolean wrapEnabled;
    /**
     * Copy of startIndex taken by configure only; configureAt leaves it unchanged. A backward pass
     * lays out again only the buffer at this index.
     */
    private int startItem;
    // Группа выравнивания при раскладке вперёд
    private boolean inGroup;
    /**
     * groupItems counts items laid out since a kind-3 marker opened the group, and groupStart is
     * that marker's index; alignLine uses both.
     */
    private int groupItems;
    private int groupStart;
    // Группа выравнивания при раскладке назад
    private boolean inBackGroup;
    /**
     * Items laid out backward since the first kind-3 marker met going up; alignLine uses it to
     * find the group's last item.
     */
    private int backGroupItems;
    // Состояние обтекания картинки
    private boolean wrapOpensNext = true;
    /**
     * An open wrap: the column stays narrowed beside the image until an item is laid out at or
     * below wrapBottom.
     */
    private boolean wrapPending;
    /**
     * Extra x given to non-text items beside a left-aligned (layout 1) image: the image width plus
     * 4, or 0 when none.
     */
    private int wrapShift;
    /**
     * Bottom y of the wrapped image (y + height); 0 means the open wrap has not yet met its image.
     */
    private int wrapBottom;
    /**
     * Full lineWidth kept while a wrap narrows it, restored when the wrap closes.
     */
    private int savedLineWidth;

    /**
     * Stores the worker that will run queued passes and fetches the LastReadRecorder singleton.
     */
    public TextLayout(QueueWorker host) {
        this.host = host;
        recorder = LastReadRecorder.getInstance();
    }

    public final boolean isRunning() {
        return running;
    }

    // Настройка раскладки; сам расчёт ставится в очередь рабочего потока.
    public final void configure(ItemList items, int x, int y, int lineWidth, int pageHeight,
                              Font font, int charWidth, int lineHeight, int spacing,
                              byte imageMode, int columns, int maxLines, int startIndex, int offset,
                              int maxRowHeight, int baseX, MenuNode page, boolean resume,
                              boolean forward, boolean wrapEnabled) {
        // The next focusable item laid out will take the focus.
        focusPending = true;
        this.page = page;
        this.items = items;
        this.lineWidth = lineWidth;
        this.pageHeight = pageHeight;
        this.font = font;
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
        this.spacing = spacing;
        this.imageMode = imageMode;
        this.columns = columns;
        this.maxLines = maxLines;
        this.startIndex = startIndex;
        this.offset = offset;
        // A queued pass pauses every 20 steps. If the step that completes a batch took less than
        // 40 ms, the thread sleeps for the remainder.
        delay = 40;
        checkInterval = 20;
        this.forward = forward;
        this.wrapEnabled = wrapEnabled;
        // startItem keeps the configured index because reset may move startIndex back to a line
        // break.
        startItem = startIndex;
        this.resume = resume;
        // With a null list nothing is queued, and the fields just hold the new settings. x, y,
        // maxRowHeight and baseX are accepted but not stored.
        if (items != null) host.enqueue(this);
    }

    // Пересчёт раскладки с текущих настроек.
    public final void execute() {
        // Holding this object's monitor keeps two queued passes from running layoutLoop at the
        // same time; configureAt and stop do not take it.
        synchronized (this) {
            startAt(resume);
            // startAt may leave cursor at startIndex or beyond the list. Clamping puts it on the
            // last item, or at -1 for an empty list.
            if (cursor >= items.size()) cursor = items.size() - 1;
            layoutLoop();
        }
    }

    // Настройка и немедленная раскладка в вызывающем потоке.
    public final void configureAt(ItemList items, int x, int y, int lineWidth, int pageHeight,
                                  Font font, int charWidth, int lineHeight, int spacing,
                                  byte imageMode, int columns, int maxLines,
                                  int startIndex, int offset, MenuNode page,
                                  boolean resume, boolean forward, boolean wrapEnabled) {
        focusPending = true;
        this.page = page;
        this.items = items;
        this.lineWidth = lineWidth;
        this.pageHeight = pageHeight;
        this.font = font;
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
        this.spacing = spacing;
        this.imageMode = imageMode;
        this.startIndex = startIndex;
        this.offset = offset;
        this.columns = columns;
        this.maxLines = maxLines;
        // With delay 0 the pass never sleeps. With checkInterval equal to the list size, it checks
        // for a repaint once per list length of steps.
        delay = 0;
        this.forward = forward;
        this.wrapEnabled = wrapEnabled;
        startAt(resume);
        if (items != null) {
            // Here checkInterval is set only when a list is given.
            checkInterval = items.size();
            layoutLoop();
        }
    }

    // Запрос на остановку раскладки.
    public final void stop() {
        // Also raises the Paginator's cancelled flag; layoutLoop clears that flag both when a pass
        // starts and when it ends.
        stopRequested = true;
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
            // Counts steps since the last repaint check; it is reset to 0 only when an item was
            // laid out on the checking step.
            int checkCount = 0;

            for (;;) {
                checkCount++;
                // A stop request only ends the loop once the page reports complete. Otherwise the
                // loop keeps running.
                if (stopRequested && page.isComplete()) break;

                // startTime is taken per step, so the pause below compares delay with the duration
                // of the current step only, not the whole batch.
                long startTime = System.currentTimeMillis();

                // Обработка отложенных индексов текущей страницы
                if (PageCache.getInstance().getCurrent() != null && PageCache.getInstance().getCurrent().deferredIndices().size() > 0) {
                    // Each step takes one index from the cache page's deferred list and removes
                    // it. Only an image already placed between cursor and endIndex is adjusted; an
                    // index outside that range is just dropped.
                    ItemList loadedImages = PageCache.getInstance().getCurrent().deferredIndices();
                    int imageIndex = ((Integer) loadedImages.get(0)).intValue();
                    if (imageIndex > cursor && imageIndex < endIndex) {
                        boolean afterFloat = false;
                        if (imageIndex != 0) {
                            Item prev = (Item) PageCache.getInstance().getCurrent().getTags().get(imageIndex - 1);
                            // The previous tag is read from the cache page's getTags list, not
                            // from items; a kind-5 control there means the image follows a wrap
                            // marker.
                            if (prev.type == 8 && ((ControlItem) prev).kind == 5) afterFloat = true;
                        }
                        if (!afterFloat) {
                            // Everything after the image moves by the image height minus 60. For
                            // example, height 100 moves the following items down 40, and height 40
                            // moves them up 20.
                            int yDelta = ((ImageEntry) items.get(imageIndex)).height - 60;
                            // The image is centred on AppConfig.layoutWidth. For example,
                            // layoutWidth 240 and width 100 give x 70.
                            ImageEntry img = (ImageEntry) items.get(imageIndex);
                            ((Item) items.get(imageIndex)).x = (AppConfig.layoutWidth - img.width) / 2;
                            for (int i = imageIndex + 1; i < items.size(); i++)
                                if (items.get(i) != null) {
                                    Item next = (Item) items.get(i);
                                    // Shifting stops at the first item with lineBreak set and x
                                    // still -1. There, the current line itself moves by yDelta,
                                    // and null entries are skipped.
                                    if (next.lineBreak && next.x == -1) {
                                        lineTop += yDelta;
                                        lineBottom += yDelta;
                                        break;
                                    }
                                    next.y += yDelta;
                                }
                            // The page bottom extent grows or shrinks by the same delta, so
                            // scrolling covers the moved items.
                            page.setExtentBottom(page.getExtentBottom() + yDelta);
                        } else {
                            // An image after a wrap marker is not shifted in place. Instead, the
                            // layout state is reset and the controller shows page 0 again.
                            reset();
                            MkBookApp.controller.showPage(0, 0, false, true, null);
                        }
                    }
                    // The index is consumed whether or not it fell inside the laid-out range.
                    loadedImages.remove(0);
                    // Once the queue is drained, the page is flagged complete.
                    if (loadedImages.size() == 0)
                        PageCache.getInstance().getCurrent().setComplete(true);
                }

                // Выбор следующего элемента
                Item item = null;
                // Forward layout runs first. When items run out or reachedEnd is set, it turns
                // backward from cursor. When both sides are done and the page is complete, the pass
                // finishes.
                if (forward) {
                    // Forward, each step takes items[endIndex] while it is in range and reachedEnd
                    // is clear.
                    if (endIndex < items.size() && !reachedEnd)
                        item = (Item) items.get(endIndex);
                    else if (cursor > -1 && !reachedStart) {
                        // The direction switch happens inside the step, so the item at cursor is
                        // laid out in this same step as the first backward item.
                        forward = false;
                        item = (Item) items.get(cursor);
                        // The page turns complete after its last item is read (the items come in while
                        // this runs), so the items are counted again once it is.
                    } else if (page.isComplete() && (endIndex >= items.size() || reachedEnd)) {
                        // Finish of a pass that ended forward: records the last read position,
                        // repaints, marks the page laid out and loads its layout before adjusting
                        // extents.
                        LastReadRecorder.recordLastRead();
                        MkBookApp.controller.dirty = true;
                        MkBookApp.controller.repaint();
                        page.laidOut = true;
                        running = false;
                        page.loadLayout();
                        // A level-7 page whose forward side reached the list end gets two extra
                        // rows at the bottom. For example, fontHeight 16 and lineSpacing 2 add 36.
                        if (endIndex == items.size() && page.getLevel() == 7)
                            page.setExtentBottom(page.getExtentBottom()
                                           + 2 * (AppConfig.currentFontHeight + AppConfig.lineSpacing));
                        // Scrolls to the first placed item. A negative y is moved by
                        // AppConfig.lineSpacing.
                        if (!MkBookApp.controller.isReaderActive())
                            for (int i = 0; i < items.size(); i++)
                                if (((Item) items.get(i)).y != -1) {
                                    if (((Item) items.get(i)).y < 0)
                                        page.setExtentTop(((Item) items.get(i)).y
                                                       + AppConfig.lineSpacing);
                                    else
                                        page.setExtentTop(((Item) items.get(i)).y);
                                    break;
                                }
                        MkBookApp.controller.updateScrollBar();
                        // One more row is added to the bottom after updateScrollBar has run. That
                        // scroll bar update therefore used the smaller bottom.
                        page.setExtentBottom(page.getExtentBottom()
                                       + (AppConfig.currentFontHeight + AppConfig.lineSpacing));
                        // The local reader waits for its page before it lays out another.
                        if (MkBookApp.controller.isReaderActive()) MkBookApp.controller.getBookReader().onPageLoaded(startIndex);
                        break;
                    }
                } else {
                    if (cursor >= 0 && !reachedStart)
                        item = (Item) items.get(cursor);
                    else if (page.isComplete()) {
                        // Finish of a pass that ended backward. It differs from the forward
                        // finish: the top extent is set before loadLayout, and no extra row is
                        // added after the scroll bar update.
                        LastReadRecorder.recordLastRead();
                        MkBookApp.controller.dirty = true;
                        MkBookApp.controller.repaint();
                        page.laidOut = true;
                        running = false;
                        if (!MkBookApp.controller.isReaderActive())
                            for (int i = 0; i < items.size(); i++)
                                if (((Item) items.get(i)).y != -1) {
                                    if (((Item) items.get(i)).y < 0)
                                        page.setExtentTop(((Item) items.get(i)).y
                                                       + AppConfig.lineSpacing);
                                    else
                                        page.setExtentTop(((Item) items.get(i)).y);
                                    break;
                                }
                        page.loadLayout();
                        if (endIndex == items.size() && page.getLevel() == 7)
                            page.setExtentBottom(page.getExtentBottom()
                                           + 2 * (AppConfig.currentFontHeight + AppConfig.lineSpacing));
                        MkBookApp.controller.updateScrollBar();
                        if (MkBookApp.controller.isReaderActive()) MkBookApp.controller.getBookReader().onPageLoaded(startIndex);
                        break;
                    }
                }

                // Раскладка одного элемента
                if (item != null) {
                    // When no item was chosen (the page is still incomplete), this block is
                    // skipped; the step still handles deferred images and the loop keeps spinning.
                    switch (item.type) {
                        case 1:
                            // layoutText places the node. When ranges comes back null, the node
                            // fits on one line, with one row of height and its string width.
                            // Otherwise it spans ranges.length rows at full width, for example 3
                            // rows with lineHeight 14 and spacing 2 give height 48.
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
                            // index in focusIndex and updates the status view. focusPending is cleared
                            // here.
                            if (focusPending) {
                                // Cleared before the item is placed, so only this first focusable
                                // item moves the focus.
                                focusPending = false;
                                if (forward) page.focusIndex = endIndex;
                                else page.focusIndex = cursor;
                                MkBookApp.controller.bookView.page.updateFocus(Canvas.DOWN, page.focusIndex, items);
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
                            if (imageMode != 0 && !imgItem.url.startsWith("local")) {
                                // The icon is dropped and a 1 by 1 box keeps the image's slot in
                                // the flow.
                                imgItem.icon = null;
                                placeItem(1, 1, imgItem.layout, imgItem);
                                break;
                            }
                            // An image with a non-local url starts a line of its own, unless the
                            // item before it is a kind-1 break, which already began one.
                            if (!imgItem.url.startsWith("local") && !imgItem.url.equals("")) {
                                if (forward) {
                                    if (endIndex - 1 >= 0) {
                                        Item prev = (Item) items.get(endIndex - 1);
                                        if (prev.type != 8 || ((ControlItem) prev).kind != 1) {
                                            // Картинка с новой строки
                                            cursorX = 0;
                                            // With nothing on the page yet (lineBottom 0), the
                                            // image starts one row down. For example, lineHeight
                                            // 14 and spacing 2 give lineTop 16.
                                            if (lineBottom == 0)
                                                lineTop = lineHeight + spacing;
                                            else
                                                lineTop = lineBottom + spacing;
                                        }
                                    }
                                } else {
                                    // Backward, the item below (cursor + 1) plays the same role:
                                    // unless it is a kind-1 break, the free edge is reset to full
                                    // width and the line moves one spacing above backTop.
                                    if (cursor + 1 < items.size()) {
                                        Item next = (Item) items.get(cursor + 1);
                                        if (next.type != 8 || ((ControlItem) next).kind != 1) {
                                            backX = lineWidth;
                                            backLineBottom = backTop - spacing;
                                        }
                                    }
                                }
                            }
                            // Placed with its own width, height and alignment; placeItem then
                            // advances cursorX or backX past it.
                            placeItem(imgItem.width, imgItem.height, imgItem.layout, imgItem);
                            // После картинки текст продолжается с новой строки
                            if (!imgItem.url.startsWith("local") && !imgItem.url.equals("")) {
                                if (forward) {
                                    if (endIndex < items.size()) {
                                        Item next = (Item) items.get(endIndex);
                                        if (next.type != 8 || ((ControlItem) next).kind != 1) {
                                            cursorX = 0;
                                            if (lineBottom == 0)
                                                lineTop = lineHeight + spacing;
                                            else
                                                lineTop = lineBottom + spacing;
                                        }
                                    }
                                } else {
                                    if (cursor >= 0) {
                                        Item prev = (Item) items.get(cursor);
                                        if (prev.type != 8 || ((ControlItem) prev).kind != 1) {
                                            backX = lineWidth;
                                            backLineBottom = backTop - spacing;
                                        }
                                    }
                                }
                            }
                            // Local images are centred vertically on a text row. For example,
                            // lineHeight 14 and height 10 move y down by 2, while a taller image
                            // moves up.
                            if (imgItem.url.startsWith("local"))
                                imgItem.y += (lineHeight - imgItem.height) / 2;
                            break;
                        }
                        case 4: {
                            if (focusPending) {
                                focusPending = false;
                                if (forward) page.focusIndex = endIndex;
                                else page.focusIndex = cursor;
                                MkBookApp.controller.bookView.page.updateFocus(Canvas.DOWN, page.focusIndex, items);
                            }
                            LinkItem field = (LinkItem) item;
                            // A field is one line tall plus 2, and placeItem gets that height plus
                            // spacing, so the row below starts a spacing lower.
                            field.height = lineHeight + 2;
                            // Full-width field unless kind is 3 or 6 with no hint. Those get
                            // the width of "12345" plus 34.
                            if (field.kind != 3 && field.kind != 6 || field.hint != null) {
                                field.width = lineWidth;
                            } else {
                                field.width = font.stringWidth("12345") + 10 + 24;
                            }
                            placeItem(field.width, field.height + spacing, field.layout, field);
                            break;
                        }
                        case 5: {
                            if (focusPending) {
                                focusPending = false;
                                if (forward) page.focusIndex = endIndex;
                                else page.focusIndex = cursor;
                                MkBookApp.controller.bookView.page.updateFocus(Canvas.DOWN, page.focusIndex, items);
                            }
                            SelectItem sel = (SelectItem) item;
                            // A select is half the line wide and one row per choice plus 4 tall,
                            // always left-aligned. For example, 3 choices with lineHeight 14 and
                            // spacing 2 give height 52.
                            sel.width = lineWidth / 2;
                            sel.height = sel.choices.length * (lineHeight + spacing) + 4;
                            placeItem(sel.width, sel.height, (byte) 1, sel);
                            item.height = ((SelectItem) item).height;
                            item.width = ((SelectItem) item).width;
                            break;
                        }
                        case 8: {
                            ControlItem control = (ControlItem) item;
                            switch (control.kind) {
                                case 1:
                                case 9: {
                                    // Перевод строки (с отступом)
                                    int gap = 11;
                                    // Kind 9 uses 5-pixel gap units and kind 1 uses 11-pixel
                                    // units; align gives the number of units.
                                    if (control.kind == 9)
                                        gap = 5;
                                    if (forward) {
                                        cursorX = 0;
                                        // At the top of the page (lineBottom 0), the break sets
                                        // lineTop to align units from y 0. For example, a kind-1
                                        // break with align 2 gives lineTop 22.
                                        if (lineBottom == 0)
                                            lineTop = control.align * gap;
                                        else {
                                            // One unit of the gap is dropped unless the previous
                                            // item is also a kind-1 break. For example align 2
                                            // after text gives lineTop = lineBottom + 11 + spacing.
                                            int br = 1;
                                            if (endIndex - 1 >= 0 && ((Item) items.get(endIndex - 1)).type == 8
                                                    && ((ControlItem) items.get(endIndex - 1)).kind == 1)
                                                br = 0;
                                            lineTop = lineBottom + (control.align - br) * gap + spacing;
                                        }
                                        // lineBottom is raised to the new lineTop, so the next
                                        // break measures from here and the bottom extent reaches
                                        // it.
                                        if (lineBottom < lineTop) lineBottom = lineTop;
                                        page.setExtentBottom(lineBottom);
                                        break;
                                    }
                                    // Backward, a break resets the free edge to full width and
                                    // puts the next line above backTop by the same gap.
                                    backX = lineWidth;
                                    int br = 1;
                                    if (cursor + 1 < items.size() && ((Item) items.get(cursor + 1)).type == 8
                                            && ((ControlItem) items.get(cursor + 1)).kind == 1)
                                        br = 0;
                                    // For example, backTop 100, align 2, spacing 2 and no kind-1
                                    // break below give backLineBottom 100 - 11 - 2 = 87.
                                    backLineBottom = backTop - (control.align - br) * gap - spacing;
                                    // backTop only moves up, so the top extent set next covers the
                                    // gap.
                                    if (backTop > backLineBottom) backTop = backLineBottom;
                                    page.setExtentTop(backTop);
                                    break;
                                }
                                case 2:
                                    // Горизонтальный отступ
                                    if (forward) {
                                        // The indent is align characters wide. For example, align
                                        // 4 with charWidth 6 moves cursorX by 24. Reaching the
                                        // line width wraps to the next line.
                                        cursorX += control.align * charWidth;
                                        if (cursorX >= lineWidth) {
                                            cursorX = 0;
                                            lineTop = lineBottom + spacing;
                                        }
                                        break;
                                    }
                                    // Backward, the indent moves the free edge left. Running out
                                    // of room opens a line one spacing above backTop.
                                    backX -= control.align * charWidth;
                                    if (backX <= 0) {
                                        backX = lineWidth;
                                        backLineBottom = backTop - spacing;
                                        backTop = backLineBottom;
                                    }
                                    break;
                                case 3:
                                    // Начало/конец группы выравнивания
                                    if (forward) {
                                        // The second kind-3 marker closes the group and aligns its
                                        // line, unless align is 1 (forward) or 3 (backward).
                                        if (inGroup) {
                                            if (control.align != 1)
                                                alignLine(control.align);
                                            groupItems = 0;
                                            inGroup = false;
                                            break;
                                        }
                                        // groupStart is the opening marker's index. alignLine
                                        // starts there and skips marker items to reach the first
                                        // visible item.
                                        groupStart = endIndex;
                                        inGroup = true;
                                        break;
                                    }
                                    // Going up, the first kind-3 marker met is the group's end;
                                    // the next one closes the backward group and aligns it.
                                    if (inBackGroup) {
                                        if (control.align != 3)
                                            alignLine(control.align);
                                        backGroupItems = 0;
                                        inBackGroup = false;
                                        break;
                                    }
                                    inBackGroup = true;
                                    break;
                                case 4:
                                    // Разделитель
                                    if (forward) {
                                        // Forward, a divider leaves 10 pixels above it when
                                        // something is already above, and takes 10 pixels itself.
                                        // For example, lineBottom 50 puts the divider at y 60 and
                                        // the next line at 70.
                                        cursorX = 0;
                                        if (lineBottom != 0)
                                            lineTop = lineBottom + 10;
                                        control.x = 0;
                                        control.y = lineTop;
                                        lineTop += 10;
                                        control.lineBreak = true;
                                        cursorX = 0;
                                        break;
                                    }
                                    if (backLineBottom != 0)
                                        backLineBottom = backTop - 15;
                                    // Backward, the divider sits 15 pixels above backTop when the
                                    // bottom line is set, and its y is one lineHeight above that
                                    // line.
                                    control.x = 0;
                                    control.y = backLineBottom - lineHeight;
                                    control.lineBreak = true;
                                    backX = lineWidth;
                                    break;
                                case 5:
                                    // Начало/конец обтекания картинки
                                    page.wrapsImage = true;
                                    // Float markers act only with imageMode 0. The first opens a
                                    // pending wrap; the second restores the width and moves the
                                    // line below the image bottom.
                                    if (imageMode == 0) {
                                        // The first marker only opens the wrap. The width is saved
                                        // and narrowed when the image itself arrives, in the wrap
                                        // block after the switch.
                                        if (wrapOpensNext) {
                                            wrapPending = true;
                                            wrapOpensNext = false;
                                        } else {
                                            // The closing marker repaints, restores the saved
                                            // width and column count, and moves a line still above
                                            // the image bottom down to it, so the text after the
                                            // marker clears the image.
                                            MkBookApp.controller.dirty = true;
                                            MkBookApp.controller.repaint();
                                            MkBookApp.controller.updateScrollBar();
                                            wrapOpensNext = true;
                                            wrapPending = false;
                                            wrapShift = 0;
                                            lineWidth = savedLineWidth;
                                            // For example, a restored width of 240 with charWidth
                                            // 6 gives 40 columns.
                                            columns = lineWidth / charWidth;
                                            if (lineTop < wrapBottom) {
                                                lineTop = wrapBottom;
                                                lineBottom = wrapBottom + spacing;
                                            }
                                            wrapBottom = 0;
                                            page.setExtentBottom(lineBottom);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 9: {
                            // doLayout is false only for a backward step on a buffer other than
                            // startItem while wrapping is on; that buffer keeps its previous rows.
                            boolean doLayout = true;
                            TextBuffer buffer = (TextBuffer) item;
                            if (wrapEnabled) {
                                // With wrapping on, a buffer ends the pass in its direction.
                                // Backward, only the buffer at startItem is laid out again,
                                // and the pass goes on above it to what stands before the text.
                                if (forward) {
                                    reachedEnd = true;
                                } else {
                                    reachedStart = cursor != startItem;
                                    if (cursor != startItem) doLayout = false;
                                }
                            }
                            // A placeholder height of 1000000 holds until the height is recomputed
                            // from rowStart and rowEnd after pagination.
                            buffer.height = 1000000;
                            buffer.width = lineWidth;
                            if (doLayout) {
                                if (buffer.text != null && !buffer.text.equals("")) {
                                    if (forward) {
                                        // A segment that begins a paragraph begins a row of its own.
                                        if (cursorX > 0 && buffer.text.charAt(0) == '\u00a7') {
                                            cursorX = 0;
                                            lineTop = lineBottom + spacing;
                                        }
                                        // The buffer starts where the current line left off: at
                                        // cursorX on lineTop.
                                        buffer.x = cursorX;
                                        buffer.y = lineTop;
                                        // With offset above 0, the middle of the ranges array is
                                        // seeded so rows begin at offset. For example, 10 ranges
                                        // give rowStart 5 and rowEnd 4, with ranges[5][0] and
                                        // ranges[4][1] set to offset.
                                        buffer.reset(true);
                                        if (offset > 0) {
                                            buffer.rowStart = buffer.ranges.length / 2;
                                            buffer.rowEnd = buffer.rowStart - 1;
                                            buffer.ranges[buffer.rowStart][0] = offset;
                                            buffer.ranges[buffer.rowEnd][1] = offset;
                                        } else {
                                            // With no offset, rowEnd -1 means no row lies above
                                            // the first. Pagination then starts from
                                            // ranges[rowStart][0] as reset left it.
                                            buffer.rowEnd = -1;
                                        }
                                        // This layout is passed as the callback, so onForwardRows
                                        // can run during the call and set up the visible row
                                        // window.
                                        buffer.ranges = Paginator.getInstance().paginateForward(
                                            buffer.text, buffer.ranges[buffer.rowStart][0], -1,
                                            font, lineWidth, lineWidth - cursorX, columns, buffer, this);
                                        buffer.dirty = true;
                                        if (buffer.text != null && buffer.ranges != null && !buffer.text.equals("")) {
                                            // An empty result is turned into null, which makes the
                                            // buffer one row tall below.
                                            if (buffer.ranges.length >= 1) {
                                                // cursorX becomes the width of the last row, so the
                                                // next item continues on that row.
                                                cursorX = font.stringWidth(buffer.text.substring(
                                                    buffer.ranges[buffer.ranges.length - 1][0],
                                                    buffer.ranges[buffer.ranges.length - 1][1]));
                                                cursorX = font.stringWidth(buffer.text.substring(
                                                    buffer.ranges[buffer.ranges.length - 1][0],
                                                    buffer.ranges[buffer.ranges.length - 1][1]));
                                                // lineTop moves down selectEnd - 1 rows. For
                                                // example, selectEnd 4 with lineHeight 14 and
                                                // spacing 2 adds 48.
                                                lineTop += (buffer.selectEnd - 1) * (lineHeight + spacing);
                                                lineBottom = lineTop + lineHeight;
                                                // The bottom extent is set one row above the new
                                                // lineTop.
                                                page.setExtentBottom(lineTop - (lineHeight + spacing));
                                                // rowStart at ranges.length with rowEnd as set above
                                                // makes the height below cover every row from the
                                                // first laid out to the last.
                                                buffer.rowStart = buffer.ranges.length;
                                                // When the buffer has fewer rows than fit on screen,
                                                // the last selectEnd rows are shown.
                                                if (buffer.selectEnd < maxLines) {
                                                    // Видимые строки — последние selectEnd
                                                    buffer.lastRow = buffer.ranges.length - 1;
                                                    // rowCount is the index of the first visible row.
                                                    // For example, 30 ranges and selectEnd 5 give
                                                    // lastRow 29 and rowCount 25, then scroll(0, 5).
                                                    buffer.rowCount = buffer.ranges.length - buffer.selectEnd;
                                                    buffer.rows = new char[maxLines][];
                                                    buffer.tail = -1;
                                                    buffer.scroll(0, buffer.lastRow - buffer.rowCount + 1);
                                                    // Only a pass from the text start (offset 0) adds
                                                    // these rows to the bottom extent. The added height
                                                    // is selectEnd rows less one spacing, for example 5
                                                    // rows of 16 give 78.
                                                    if (offset == 0)
                                                        page.setExtentBottom(page.getExtentBottom()
                                                            + (buffer.selectEnd * (lineHeight + spacing) - spacing));
                                                }
                                            } else {
                                                buffer.ranges = null;
                                            }
                                        }
                                    } else {
                                        // Backward, a buffer with no ranges is reset first so the
                                        // checks below can read its last range.
                                        if (buffer.ranges == null) {
                                            buffer.reset(true);
                                        }
                                        // When the last range ends at 0, it is made to end at the
                                        // text length and becomes rowEnd, so backward pagination
                                        // starts from the end of the text. Otherwise, the bottom
                                        // line moves up one spacing.
                                        if (buffer.ranges[buffer.ranges.length - 1][1] == 0) {
                                            buffer.rowCount = buffer.ranges.length - 1;
                                            buffer.lastRow = buffer.rowCount;
                                            buffer.rowEnd = buffer.ranges.length - 1;
                                            buffer.rowStart = buffer.ranges.length;
                                            buffer.ranges[buffer.rowEnd][1] = buffer.text.length();
                                        } else {
                                            backLineBottom -= spacing;
                                        }
                                        // rowEnd -1, as left by an earlier backward layout below,
                                        // gets the same setup, so each backward layout of the
                                        // buffer starts from the text end.
                                        if (buffer.rowEnd == -1) {
                                            buffer.rowCount = buffer.ranges.length - 1;
                                            buffer.lastRow = buffer.rowCount;
                                            buffer.rowEnd = buffer.ranges.length - 1;
                                            buffer.rowStart = buffer.ranges.length;
                                            buffer.ranges[buffer.rowEnd][1] = buffer.text.length();
                                        }
                                        // The text's last row ends a line of its own, whatever width the pass left.
                                        buffer.ranges = Paginator.getInstance().paginateBackward(
                                            buffer.text, buffer.ranges[buffer.rowEnd][1], -1,
                                            font, lineWidth, lineWidth, columns, buffer, this);
                                        buffer.dirty = true;
                                        // rowEnd returns to -1 after pagination, which makes the
                                        // next backward layout of this buffer start again from its
                                        // last row.
                                        buffer.rowEnd = -1;
                                        // A text shorter than a screen shows its rows from its last.
                                        if (buffer.rows == null) onBackwardRows(buffer, true);
                                        // Rows shown from the end of the text, fewer than fit,
                                        // take in the rows laid out above them.
                                        if (buffer.rows != null && buffer.lastRow == buffer.ranges.length - 1) {
                                            // grow is the number of free slots in the row window,
                                            // capped by rowCount. For example, rows.length 10,
                                            // lastRow 29 and rowCount 25 give 5 free slots, so
                                            // rowCount becomes 20 and scroll(-5, 0) runs.
                                            int grow = buffer.rows.length - (buffer.lastRow - buffer.rowCount + 1);
                                            if (grow > buffer.rowCount) grow = buffer.rowCount;
                                            buffer.rowCount -= grow;
                                            buffer.scroll(-grow, 0);
                                        }
                                        // backX becomes the room left of the first row's text,
                                        // which the next item above must fit into.
                                        backX = lineWidth - font.stringWidth(buffer.text.substring(
                                                    buffer.ranges[0][0], buffer.ranges[0][1]));
                                        // Продолжение того же буфера ниже задаёт нижнюю границу
                                        if (cursor + 1 <= items.size() - 1 && offset == buffer.text.length()
                                                && ((Item) items.get(cursor + 1)).type == 9
                                                && ((TextBuffer) items.get(cursor + 1)).y != -1
                                                && ((TextBuffer) items.get(cursor + 1)).y != backLineBottom)
                                            backLineBottom = ((TextBuffer) items.get(cursor + 1)).y;
                                        // The bottom line moves up selectStart - 1 rows. For
                                        // example, selectStart 3 with lineHeight 14 and spacing 2
                                        // moves it up 32.
                                        backLineBottom -= (buffer.selectStart - 1) * (lineHeight + spacing);
                                        // The text's first row begins a line of its own.
                                        buffer.x = 0;
                                        // The buffer's y is one row above that bottom line, and
                                        // backTop follows it.
                                        buffer.y = backLineBottom - lineHeight - spacing;
                                        backTop = buffer.y;
                                        // When less than one character width remains left of the
                                        // first row, the line counts as full and the next item
                                        // goes a line higher.
                                        if (backX - charWidth <= 0) {
                                            backX = lineWidth;
                                            backLineBottom = backTop - spacing;
                                        }
                                        // The top extent is set four rows plus one spacing below
                                        // backTop. For example, backTop 100, lineHeight 14 and
                                        // spacing 2 give 158.
                                        page.setExtentTop(backTop + 4 * lineHeight + spacing);
                                        MkBookApp.controller.dirty = true;
                                        MkBookApp.controller.repaint();
                                        MkBookApp.controller.updateScrollBar();
                                    }
                                } else if (forward) {
                                    // A null or empty text stops the pass in this direction.
                                    reachedEnd = true;
                                } else {
                                    reachedStart = true;
                                }
                            }
                            // Null ranges (single line or empty text) make the buffer one row
                            // tall.
                            if (buffer.ranges == null) {
                                buffer.height = lineHeight + spacing;
                            } else {
                                // Rows between rowEnd and rowStart, exclusive. For example
                                // rowEnd -1 and rowStart 5 give 5 rows; with lineHeight 14 and
                                // spacing 2 that is 80.
                                buffer.height = (buffer.rowStart - buffer.rowEnd - 1) * (lineHeight + spacing);
                            }
                            if (doLayout) {
                                // Близко к концу текста — продолжаем раскладку дальше. Online,
                                // what follows the text is laid out at once: no later pass starts
                                // nearer its end (the local reader's onScroll starts one).
                                if (buffer.text != null && (buffer.text.length() - offset < 2 * maxLines * columns || !MkBookApp.controller.isReaderActive()) && wrapEnabled) {
                                    if (forward) {
                                        reachedEnd = false;
                                    } else {
                                        reachedStart = false;
                                    }
                                }
                                // A segment not yet taken in ends the pass: what follows it
                                // comes after the text's last segment.
                                if (forward && "".equals(buffer.text)) reachedEnd = true;
                                if (forward) {
                                    // With the local copy at -1, later buffers in this pass
                                    // neither seed a mid-text start (offset > 0) nor add the
                                    // short-text extent (offset == 0).
                                    offset = -1;
                                }
                            }
                            break;
                        }
                        case 10: {
                            if (focusPending) {
                                focusPending = false;
                                if (forward) page.focusIndex = endIndex;
                                else page.focusIndex = cursor;
                                MkBookApp.controller.bookView.page.updateFocus(Canvas.DOWN, page.focusIndex, items);
                            }
                            MenuItem menu = (MenuItem) item;
                            // An item with an icon is as wide as the icon plus its title in the
                            // item's own font. Without an icon, the title is measured in the
                            // layout font.
                            if (menu.icon != null) {
                                item.width = menu.icon.getWidth() + menu.font.stringWidth(menu.titleText);
                            } else {
                                item.width = font.stringWidth(menu.titleText);
                            }
                            // Height is two font lines plus twice AppConfig.lineSpacing, or the icon
                            // height if that is larger.
                            item.height = menu.font.getHeight() + menu.font.getHeight() + 2 * AppConfig.lineSpacing;
                            if (menu.icon != null) {
                                int height = menu.icon.getHeight();
                                if (height > item.height) item.height = height;
                            }
                            // prevLineTop tells whether placeItem kept the item on the current
                            // line.
                            int prevLineTop = lineTop;
                            byte mode = item.layout;
                            // Layout 4 is placed as left-aligned here.
                            if (item.layout == 4) {
                                mode = 1;
                            }
                            placeItem(item.width, item.height, mode, item);
                            // When the item stayed on the current line, that line is closed:
                            // lineTop becomes lineBottom and cursorX returns to 0, so the next
                            // item starts below.
                            if (prevLineTop == lineTop) {
                                lineTop = item.y + item.height;
                                lineTop = lineBottom;
                                cursorX = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Обтекание картинки: сужаем строку до её нижнего края
                    if (wrapPending) {
                        // wrapBottom still 0 means no image is active yet. Any non-image item
                        // just saves the width, so the break stays pending until an image arrives.
                        if (0 == wrapBottom) {
                            // Only an image laid out in imageMode 0 becomes the wrapped image. The
                            // width saved here is what the closing marker or wrap end restores.
                            if (item.type == 3 && imageMode == 0) {
                                ImageEntry wrapIm = (ImageEntry) item;
                                savedLineWidth = lineWidth;
                                // Narrows the text column by the image width plus 2. For example
                                // 240 - 80 - 2 = 158; with charWidth 6 that gives 26 columns.
                                lineWidth = lineWidth - wrapIm.width - 2;
                                columns = lineWidth / charWidth;
                                // For example, an image at y 40 with height 100 keeps the column
                                // narrowed down to y 140.
                                wrapBottom = wrapIm.height + wrapIm.y;
                                // Only a left-aligned image shifts the items beside it to the
                                // right.
                                if (wrapIm.layout == 1)
                                    wrapShift = wrapIm.width + 4;
                                cursorX = 0;
                                // Text resumes at the image's top, on a fresh line beside it.
                                lineTop = wrapIm.y;
                                lineBottom = wrapIm.y;
                            } else {
                                savedLineWidth = lineWidth;
                            }
                        } else if (item.type != 8) {
                            // The first non-control item at or below the image bottom ends the
                            // wrap and restores the full column.
                            if (item.y >= wrapBottom) {
                                wrapPending = false;
                                wrapShift = 0;
                                lineWidth = savedLineWidth;
                                columns = lineWidth / charWidth;
                            }
                            // Text items (types 1, 2 and 6) are not moved here; for them,
                            // layoutText stores wrapShift in pageSize instead.
                            if (wrapShift > 0 && item.type != 1
                                           && item.type != 6
                                           && item.type != 2) {
                                item.x += wrapShift;
                            }
                        }
                    }

                    // Переход к следующему элементу
                    if (forward) {
                        // Forward, a line filled to its width wraps before the next item. The open
                        // group counts this item, and endIndex advances.
                        if (cursorX >= lineWidth) {
                            cursorX = 0;
                            lineTop = lineBottom + spacing;
                        }
                        if (inGroup) groupItems++;
                        endIndex++;
                    } else {
                        // Backward, a line with no free edge left opens the next line one spacing
                        // above backTop; the open group counts the item, and cursor moves up.
                        if (backX <= 0) {
                            backX = lineWidth;
                            backLineBottom = backTop - spacing;
                        }
                        if (inBackGroup) backGroupItems++;
                        cursor--;
                    }
                }

                // Периодическая перерисовка и пауза
                if (checkCount >= checkInterval && item != null) {
                    checkCount = 0;
                    // Repaints only while the item lies within one page below scrollTop.
                    if (endIndex != 0 && item.y - page.scrollTop < pageHeight) {
                        MkBookApp.controller.dirty = true;
                        MkBookApp.controller.repaint();
                    }
                    // The pause tops up the current step to delay. For example, delay 40 and a 15
                    // ms step sleep 25 ms, and continue skips the yield.
                    long now = System.currentTimeMillis();
                    if (now - startTime < delay) {
                        try {
                            Thread.sleep(delay - (now - startTime));
                        } catch (Exception sleepEx) {
                            // прерванная пауза не мешает раскладке
                        }
                        continue;
                    }
                    // When the step already took delay or longer, the loop only yields to other
                    // threads.
                    Thread.yield();
                }
            }
            // Reached only through a break, when the page is complete and the pass has finished or
            // been stopped.
            running = false;
            // Clears a cancel raised by stop during this pass, so it does not carry into the next.
            Paginator.getInstance().setCancelled(false);
            // The page is in (complete): a text shorter than a screen, or rows laid out before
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

        // reset(true) prepares the node's ranges before pagination; the wrap branch reads them as
        // the rows made so far.
        text.reset(true);
        if (forward) {
            if (wrapPending) {
                // Строки рядом с картинкой разбиваются по суженной ширине
                int lines = (wrapBottom - lineTop) / (lineHeight + spacing) + 1;
                int startPos = 0;
                int[][] ranges = new int[1][2];
                boolean first = true;
                for (;;) {
                    // Each round paginates up to lines rows from startPos at the current (narrow)
                    // width, without a callback.
                    int[][] chunk = Paginator.getInstance().paginateForward(
                        text.text, startPos, lines, font,
                        lineWidth, lineWidth - cursorX, columns, text, null);
                    // On the first round, the previous rows are the node's own ranges. With
                    // wrapShift set, the chunk's rows are added to lineCount and pageSize records
                    // the shift.
                    if (first) {
                        ranges = text.ranges;
                        if (wrapShift > 0) {
                            text.lineCount += chunk.length;
                            text.pageSize = wrapShift;
                        }
                    }
                    int start = 0;
                    int[][] merged;
                    // A chunk starting where the previous rows start replaces them; otherwise it
                    // is appended after them.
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
                    // The loop ends when the wrap is over or the rows made differ from the
                    // requested count.
                    if (!wrapPending || text.ranges.length != lines) {
                        break;
                    }
                    // Text left after the rows beside the image ends the wrap. The width is
                    // restored, and the next round paginates the rest from startPos with no row
                    // limit (-1).
                    if (text.ranges[text.ranges.length - 1][1] < text.text.length()) {
                        // Картинка закончилась — остаток текста на полную ширину
                        wrapPending = false;
                        wrapShift = 0;
                        lineWidth = savedLineWidth;
                        columns = lineWidth / charWidth;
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
                    lines -= text.ranges.length;
                }
            } else {
                text.ranges = Paginator.getInstance().paginateForward(
                    text.text, 0, -1, font,
                    lineWidth, lineWidth - cursorX, columns, text, null);
            }
            // Multi-row text is placed at cursorX on lineTop. cursorX becomes the last row's
            // width, and lineTop moves to the last row, for example by 32 for 3 rows of 16.
            if (text.ranges != null && text.ranges.length != 1) {
                text.x = cursorX;
                text.y = lineTop;
                cursorX = font.stringWidth(text.text.substring(
                    text.ranges[text.ranges.length - 1][0], text.ranges[text.ranges.length - 1][1]));
                lineTop += (text.ranges.length - 1) * (lineHeight + spacing);
                lineBottom = lineTop + lineHeight;
                page.setExtentBottom(lineBottom);
                return;
            }
            // Single-row text goes through placeItem so its alignment applies; null ranges mark it
            // as one line.
            text.ranges = null;
            placeItem(font.stringWidth(text.text), lineHeight, text.layout, text);
            return;
        }
        // Backward, the text is paginated from its end, with the last row filling the free width
        // backX.
        text.ranges = Paginator.getInstance().paginateBackward(
            text.text, text.text.length(), -1, font,
            lineWidth, backX, columns, text, null);
        if (text.ranges == null) return;
        if (text.ranges.length == 1) {
            text.ranges = null;
            placeItem(font.stringWidth(text.text), lineHeight, text.layout, text);
            return;
        }
        // backX becomes the room left of the first row. The node's top sits ranges.length - 1 rows
        // above backTop, for example 32 higher for 3 rows of 16.
        backX = lineWidth - font.stringWidth(text.text.substring(
            text.ranges[0][0], text.ranges[0][1]));
        backLineBottom = backTop - (text.ranges.length - 1) * (lineHeight + spacing);
        text.x = backX;
        text.y = backLineBottom - lineHeight;
        backTop = text.y;
        page.setExtentTop(backTop);
    }

    // Позиционирование элемента по режиму выравнивания (1 — влево, 2 — по центру, 3 — вправо)
    private void placeItem(int width, int height, byte mode, Item item) {
        // Modes 1, 2 and 3 set x and choose between the current line and the next; other modes
        // leave the item's position as it was.
        if (forward) {
            // Inside an alignment group, items are packed left; alignLine shifts them when the
            // group closes.
            if (inGroup) mode = 1;
            switch (mode) {
                case 1:
                    // An item that does not fit the rest of the line goes to x 0, one spacing
                    // below lineBottom. For example, cursorX 200 and width 50 wrap on a 240-pixel
                    // line.
                    if (cursorX + width >= lineWidth) {
                        item.x = 0;
                        item.y = lineBottom + spacing;
                    } else {
                        item.x = cursorX;
                        item.y = lineTop;
                    }
                    break;
                case 2:
                    // For example, lineWidth 240 and width 100 give x 70. If cursorX is already
                    // past 70, the item drops to the next line.
                    item.x = (lineWidth - width) / 2;
                    if (cursorX > item.x) {
                        item.y = lineBottom + spacing;
                    } else {
                        item.y = lineTop;
                    }
                    break;
                case 3:
                    // For example, lineWidth 240 and width 60 give x 180; the item drops a line if
                    // cursorX is past 180.
                    item.x = lineWidth - width;
                    if (cursorX > item.x) {
                        item.y = lineBottom + spacing;
                    } else {
                        item.y = lineTop;
                    }
                    break;
                default:
                    break;
            }
            // cursorX becomes the item's right edge and lineTop its top. lineBottom only grows.
            cursorX = item.x + width;
            lineTop = item.y;
            if (lineBottom < item.y + height) lineBottom = item.y + height;
            page.setExtentBottom(lineBottom);
        } else {
            // Inside a group going up, items are packed right, filling from the free edge.
            if (inBackGroup) mode = 3;
            switch (mode) {
                case 1:
                    // Left and centre backward keep x and only pick the line: above backTop when
                    // the item reaches past backX, otherwise on the current bottom line.
                    item.x = 0;
                    // Backward, an item that does not fit right of the free edge goes on the line
                    // above backTop.
                    if (backX < item.x + width) item.y = backTop - spacing - height;
                    else item.y = backLineBottom - height;
                    break;
                case 2:
                    item.x = (lineWidth - width) / 2;
                    if (backX < item.x + width) item.y = backTop - spacing - height;
                    else item.y = backLineBottom - height;
                    break;
                case 3:
                    // An item wider than the free edge opens a new line above before it is placed
                    // right of backX.
                    if (width > backX) {
                        backX = lineWidth;
                        backLineBottom = backTop - spacing;
                    }
                    item.x = backX - width;
                    item.y = backLineBottom - height;
                    break;
                default:
                    break;
            }
            // backX moves to the item's left edge, and the current line's bottom becomes the
            // item's bottom.
            backX = item.x;
            backLineBottom = item.y + height;
            // A negative x, such as a centred item wider than the line, starts a new line above
            // the item.
            if (backX < 0) {
                backX = lineWidth;
                backLineBottom = backLineBottom - height - spacing;
                backTop = backLineBottom;
            }
            // backTop only moves up, keeping the top extent at the highest item.
            if (backTop > item.y)
                backTop = item.y;
            page.setExtentTop(backTop);
        }
    }

    // Выравнивание строки, собранной внутри группы выравнивания
    private void alignLine(byte mode) {
        if (forward) {
            // Forward, an empty group needs no shift.
            if (groupItems == 0) return;
            // Первый видимый элемент группы, пропуская управляющие
            int rowStart = groupStart;
            Item it;
            // Marker items of types 8 and 7 are skipped to find the first visible item of the
            // group.
            for (;;) {
                it = (Item) items.get(rowStart);
                if (it.type == 8 || it.type == 7) {
                    rowStart++;
                    continue;
                }
                break;
            }
            // The group is aligned only when its first visible item is still on the current line.
            if (((Item) items.get(rowStart)).y == lineTop) {
                switch (mode) {
                    case 2: {
                        Item start = (Item) items.get(rowStart);
                        // If the group starts past the centring position, the line wraps first.
                        // For example, lineWidth 240, start.x 0 and cursorX 100 give extra = (240
                        // - 100 + 0) / 2 - 0 = 70.
                        if (start.x > (lineWidth - (cursorX - start.x)) / 2) {
                            cursorX = 0;
                            lineTop = lineBottom + spacing;
                        }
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
                        // Right alignment shifts the group by the free space on the line. For
                        // example, lineWidth 240 and cursorX 100 shift it by 140.
                        int extra = lineWidth - cursorX + start.x - start.x;
                        for (int j = rowStart; j < endIndex; j++) {
                            Item jt = (Item) items.get(j);
                            if (jt.type != 8 && jt.type != 7)
                                ((Item) items.get(j)).x += extra;
                        }
                        // The line counts as full, so the next item wraps.
                        cursorX = lineWidth;
                        break;
                    }
                    default:
                        break;
                }
            }
            return;
        }
        if (backGroupItems == 0) return;
        // Backward, the group starts at cursor + 1, the item after the opening marker; markers are
        // skipped from there.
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
                > ((Item) items.get(cursor + colStart + backGroupItems - 1)).y
                || ((Item) items.get(cursor + colStart + backGroupItems - 1)).y == -1) {
            // Items are shifted only when the group's last item starts above the first item's
            // bottom (one line) or is still unplaced (y -1).
            switch (mode) {
                case 1: {
                    // Left alignment shifts every group item left by the first item's x, and backX
                    // goes to 0.
                    int shift = ((Item) items.get(cursor + colStart)).x;
                    int base = cursor + colStart;
                    for (int k = 0; k < backGroupItems; k++)
                        ((Item) items.get(base + k)).x -= shift;
                    backX = 0;
                    break;
                }
                case 2: {
                    // Centre alignment shifts by half the first item's x. For example, x 80 moves
                    // the group left 40 and reduces backX by the same amount.
                    int shift = ((Item) items.get(cursor + colStart)).x / 2;
                    int base = cursor + colStart;
                    for (int k = 0; k < backGroupItems; k++)
                        ((Item) items.get(base + k)).x -= shift;
                    backX -= shift;
                    return;
                }
                default:
                    break;
            }
        }
    }

    // Вызывается разбивщиком после раскладки строк буфера вперёд
    public final void onForwardRows(TextBuffer buffer, boolean visible) {
        // pageReady is cleared on every call, visible or not.
        AppConfig.pageReady = false;
        if (visible) {
            if (buffer.y < AppConfig.viewHeight && buffer.y >= 0) {
                buffer.rowCount = buffer.rowEnd + 1;
                // Counts the whole rows from the buffer top to the view bottom above the bars, as
                // rowsPerPage does. For example 320 - 12 - 100 = 208 with 20-pixel rows gives 10 rows.
                buffer.lastRow = (AppConfig.viewHeight - MenuScreen.STATUS_BAR_HEIGHT - buffer.y) / (AppConfig.currentFontHeight + AppConfig.lineSpacing)
                    + buffer.rowEnd;
            } else {
                // A buffer outside the view gets a window starting one row after rowEnd.
                buffer.rowCount = buffer.rowEnd + 1;
                buffer.lastRow = buffer.rowEnd + 1;
            }
            // The window holds one screen of rows and starts lastRow - rowCount + 1 rows in.
            buffer.rows = new char[AppConfig.rowsPerPage][];
            buffer.tail = -1;
            buffer.scroll(0, buffer.lastRow - buffer.rowCount + 1);
            MkBookApp.controller.dirty = true;
            MkBookApp.controller.repaint();
            MkBookApp.controller.updateScrollBar();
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
            // Both paging flags are cleared once the visible rows are in place.
            AppConfig.pagingForward = false;
            AppConfig.pagingBackward = false;
        }
        // Runs whether or not visible: the bottom extent grows by a screen of rows less one
        // spacing. For example, 10 rows of 18 add 178.
        page.setExtentBottom(page.getExtentBottom() + (AppConfig.rowsPerPage * (AppConfig.currentFontHeight + AppConfig.lineSpacing)
            - AppConfig.lineSpacing));
    }

    // Вызывается разбивщиком после раскладки строк буфера назад
    public final void onBackwardRows(TextBuffer buffer, boolean visible) {
        // The window is set up only once, when rows is still null. rowCount and lastRow both
        // become ranges.length - 1, so scroll(0, 1) shows the text from its last row.
        if (buffer.rows == null && visible) {
            buffer.rowCount = buffer.ranges.length - 1;
            buffer.lastRow = buffer.rowCount;
            buffer.rows = new char[AppConfig.rowsPerPage][];
            buffer.tail = -1;
            buffer.scroll(0, buffer.lastRow - buffer.rowCount + 1);
        }
    }

    // Подготовка к раскладке: с сохранённой позиции или с полным сбросом
    private void startAt(boolean resume) {
        // Marks the page loaded and clears both stop flags and the backward group before either
        // path.
        page.loaded = true;
        reachedEnd = false;
        reachedStart = false;
        inBackGroup = false;
        // Without resume, every position is recomputed by reset.
        if (!resume) {
            reset();
            return;
        }
        // A forward resume starts at the buffer at startIndex and resets it. cursor keeps its
        // previous value, and execute clamps it.
        if (forward) {
            reachedEnd = false;
            endIndex = startIndex;
            ((TextBuffer) items.get(endIndex)).reset(true);
            if (endIndex > 0) {
                reachedStart = false;
            }
        } else {
            reachedStart = false;
            // A backward resume starts at the buffer at startIndex with both indices on it;
            // reachedEnd marks the forward side as done.
            reachedEnd = true;
            endIndex = startIndex;
            cursor = endIndex;
            ((TextBuffer) items.get(cursor)).reset(true);
        }
    }

    // Полный сброс состояния раскладки
    private void reset() {
        // topIndex records the configured start before reset may move startIndex back.
        page.topIndex = startIndex;

        // Clears the wrap state, so a wrap left open by an earlier pass does not carry over.
        wrapOpensNext = true;
        wrapPending = false;
        wrapShift = 0;
        wrapBottom = 0;

        cursorX = 0;
        lineTop = 0;
        lineBottom = 0;
        backX = 0;
        backLineBottom = 0;
        backTop = 0;
        inGroup = false;
        groupItems = 0;
        groupStart = 0;
        inBackGroup = false;
        backGroupItems = 0;

        // Есть ли на странице текстовый буфер
        boolean hasBuffer = false;
        // A page holding any text buffer (type 9) uses the buffer rules below.
        if (items != null)
            for (int i = 0; i < items.size(); i++)
                if (((Item) items.get(i)).type == 9) {
                    hasBuffer = true;
                    break;
                }
        if (hasBuffer) {
            // At the very start, forward begins at startIndex with cursor just above it, while
            // backward begins at startIndex with endIndex just after it.
            if (offset <= 0 && startIndex <= 0) {
                if (forward) {
                    endIndex = startIndex;
                    cursor = endIndex - 1;
                } else {
                    cursor = startIndex;
                    endIndex = cursor + 1;
                }
            } else {
                // Mid-text, endIndex is startIndex. With offset 0, cursor is the item above;
                // otherwise it is the same buffer, so the backward side lays out the text before
                // offset. backX starts at full width.
                endIndex = startIndex;
                if (offset == 0) cursor = endIndex - 1;
                else cursor = endIndex;
                backX = lineWidth;
            }
        } else {
            // Without a buffer, a later start walks back to the nearest control item that is not
            // kind 2.
            endIndex = startIndex;
            if (startIndex > 0) {
                // Откат назад до ближайшего управляющего элемента-разрыва
                int origin = endIndex;
                int i = origin;
                int found;
                for (;;) {
                    if (((Item) items.get(i)).type == 8 && ((ControlItem) items.get(i)).kind != 2) {
                        // After a kind-1 break, the start is the item following it; for other
                        // kinds, it is the marker itself. For example, a break at 1 and startIndex
                        // 3 give 2. With no control above, the start stays.
                        found = ((ControlItem) items.get(i)).kind == 1 ? i + 1 : i;
                        break;
                    }
                    if (--i < 0) {
                        found = origin;
                        break;
                    }
                }
                endIndex = found;
                // startIndex is moved too, so the finishing pass reports the adjusted start to the
                // reader.
                startIndex = endIndex;
                cursor = endIndex - 1;
                // A start at index 0 has nothing above, so the top extent is 0 and the backward
                // side is done.
                if (endIndex == 0) {
                    page.setExtentTop(0);
                    cursor = -1;
                }
            } else
                cursor = -1;
        }
        // A start after the first item leaves the backward side open.
        if (startIndex > 0) reachedStart = false;
    }

    // Продолжение раскладки от позиции уже размещённого элемента
    public final void resumeFrom(boolean ahead, int index) {
        // Continues from an item already placed by taking its position as the current line in the
        // requested direction.
        if (items != null && index < items.size()) {
            Item entry = (Item) items.get(index);
            // An item still at x -1 and y -1 has not been placed, so the state is left unchanged.
            if (entry.x == entry.y && entry.x == -1) {
                return;
            }
            // Ahead, the line starts at the item's top-left, with lineBottom equal to the top
            // until something is placed.
            if (ahead) {
                page.setExtentBottom(entry.y);
                cursorX = entry.x;
                lineTop = entry.y;
                lineBottom = entry.y;
                return;
            }
            page.setExtentTop(entry.y);
            backX = entry.x;
            // Behind, the current bottom line is one lineHeight below the item's top, and the free
            // edge is its x.
            backLineBottom = entry.y + lineHeight;
            backTop = entry.y;
            // A free edge narrower than charWidth counts as a full line, so backward layout starts
            // one row higher.
            if (backX < charWidth) {
                // For example, lineHeight 14 and spacing 2 move both values up by 16.
                backLineBottom -= lineHeight + spacing;
                backTop -= lineHeight + spacing;
            }
        }
    }
}
