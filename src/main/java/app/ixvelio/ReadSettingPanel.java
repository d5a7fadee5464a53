/*
 * A scrollable settings panel with five horizontal sliders (font size, line spacing, preload
 * count, list size, cache size) and one image on/off toggle, drawn in two rounded boxes. setBounds
 * lays everything out and copies the current values from AppConfig into fields, so it must run
 * before paint or any touch handling. onPress either starts a scroll-thumb drag or hit-tests each
 * control and marks the one it lands on as active. onDrag scrolls the content and keeps moving
 * only that active slider, and onRelease clears both. Each value change goes to MenuCommandHandler
 * as a numbered action; the panel itself writes nothing back to AppConfig.
 */
package app.ixvelio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.AppConfig;
import app.ui.Widget;
import app.ui.menu.MenuCommandHandler;
import app.util.ImageUtil;
import app.util.ScreenSwitcher;
import midlet.MkBookApp;

public final class ReadSettingPanel extends Widget {

    /**
     * Toggle images; onImage's size is also the toggle's hit area and vertical centering in both
     * states.
     */
    private Image offImage, onImage;
    /**
     * Touch y relative to the panel and the scrollOffset at press time; onDrag measures all
     * movement against these.
     */
    private int dragStartY, dragStartOffset;
    /**
     * Vertical scroll of the content in pixels. It is subtracted from every y in paint and added
     * to touch y for hit tests; onDrag clamps it to 0..totalHeight - height.
     */
    public int scrollOffset;
    /**
     * Full content height: two section headers plus six rows, which can exceed the panel height.
     */
    private int totalHeight;
    /**
     * Control index (0..5) hit by the current press, or -1; during a drag only this slider reacts.
     */
    private int activeItem = -1;
    private MenuCommandHandler handler;
    /**
     * 0..2, used as an index into fontSizeText when painting.
     */
    private int fontSizeIndex;
    /**
     * Even values 2..10 once set from the slider.
     */
    private int lineSpacing;
    private int preloadCount;
    private int listItemCount, cacheCount;
    private String[] fontSizeText;
    /**
     * One [x, y] pair per control in content coordinates: 0..4 are slider tracks, 5 is the toggle.
     */
    private int[][] items;
    /**
     * True while a press began on the scroll strip with a visible thumb; onDrag then maps finger
     * movement through the scroll bar's scale.
     */
    private boolean dragging;
    /**
     * Scroll thumb length as visible height over content height, e.g. height 320 and totalHeight
     * 389 give 102400 / 389 = 263.
     */
    private int thumbLength;
    /**
     * Mirrors AppConfig.imageMode == 0; reloaded in setBounds and flipped together with imageMode on
     * each toggle.
     */
    private boolean imagesShown = true;
    /**
     * Width of one four-character label, reserved to the left of every slider track.
     */
    private int labelWidth;
    private int marginTop; // 内偏移值
    private int marginLeft;
    private int labelInset;
    private int rowHeight;
    private int sliderHeight;
    private int sliderTrackWidth;
    private int sliderX;
    /**
     * Index 7 background, 2 text, 5 and 6 box fill and edges, 3 empty track, 4 filled track.
     */
    private final int[] COLORS = {0x333333, 0xccdd00, 0xffffff, 0x222222, 0x44ddff, 0x777777, 0x444444, 0x000000};

    /**
     * The left argument is not passed on; real positions and sizes come from setBounds.
     */
    public ReadSettingPanel(int left, int top, int width, int height) {
        super(1, 0, top, width, height);
        fontSizeText = new String[]{"小", "中", "大"};
        items = new int[6][2];
        offImage = ImageUtil.loadImage("/Skin/TouchSkin/setting/no.png");
        onImage = ImageUtil.loadImage("/Skin/TouchSkin/setting/yes.png");
        handler = MenuCommandHandler.getInstance();
        // The widest label measures the column the slider tracks start after.
        labelWidth = AppConfig.smallFont.stringWidth("字体宽度");
    }

    /**
     * Resets only when the content is taller than the panel; otherwise scrollOffset keeps its
     * value.
     */
    public final void scrollToTop(int i) {
        if (totalHeight > this.height) scrollOffset = 0;
    }

    public final boolean tick() {
        return false;
    }

    /**
     * Example with width 240, height 320 and c_xiao 16: marginLeft 12, marginTop 9, labelInset 13,
     * rowHeight 52, and totalHeight 2 * 34 + 312 + 9 = 389.
     */
    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        // y is always forced to 0, whatever the caller passes.
        this.y = 0;
        this.width = width;
        this.height = height;
        this.marginLeft = width / 20;
        marginTop = height / 34;
        labelInset = (width) / 18;
        // The rows below hold the slider, so its height is set before they are measured.
        sliderHeight = 10;
        rowHeight = AppConfig.c_xiao + 2 * labelInset + sliderHeight;
        totalHeight = 2 * (AppConfig.c_xiao + 2 * marginTop) + 6 * rowHeight + marginTop;
        sliderTrackWidth = width - 5 * marginLeft - labelWidth;
        this.sliderX = 3 * marginLeft + labelWidth;
        // Must follow totalHeight, which it divides by.
        thumbLength = this.height * this.height / totalHeight;
        this.fontSizeIndex = AppConfig.fontSizeIndex;
        this.lineSpacing = AppConfig.lineSpacing;
        this.preloadCount = AppConfig.prefetchCount;
        // The stored style indices become displayed values: listSizeIndex 0..2 gives 10/20/30 items,
        // and cacheSizeIndex 0..4 gives 2..10 cached items.
        this.listItemCount = (AppConfig.listSizeIndex + 1) * 10;
        this.cacheCount = ((AppConfig.cacheSizeIndex + 1) << 1);
        if (AppConfig.imageMode == 0) {
            imagesShown = true;
        } else {
            imagesShown = false;
        }
        // All five tracks share one left edge right of the label column; the toggle starts at
        // mid-width.
        for (int idx = 0; idx < 5; idx++) items[idx][0] = sliderX;
        items[5][0] = this.width / 2;
        // The track sits one text height below the value label painted above it; with the example
        // numbers the offset within the row is (52 - 10 + 16) / 2 = 29, so items[0][1] = 18 + 16 +
        // 29 = 63.
        items[0][1] = (marginTop << 1) + AppConfig.c_xiao + (rowHeight - sliderHeight + AppConfig.c_xiao) / 2;
        items[1][1] = (marginTop << 1) + AppConfig.c_xiao + (rowHeight - sliderHeight + AppConfig.c_xiao) / 2 + rowHeight;
        // The second box starts below a second header, hence 4 margins and 2 text heights; rows
        // are counted from 2 so idx * rowHeight also skips the first box's two rows.
        for (int idx = 2; idx < 5; idx++)
            items[idx][1] = (marginTop << 2) + 2 * AppConfig.c_xiao + (rowHeight - sliderHeight + AppConfig.c_xiao) / 2 + idx * rowHeight;
        // The toggle is centered in its row by the image's own height instead of the slider
        // height.
        items[5][1] = (marginTop << 2) + 2 * AppConfig.c_xiao + (rowHeight - onImage.getHeight()) / 2 + 5 * rowHeight;
    }

    public final boolean onPress(int touchX, int touchY) {
        int offset = 0;
        // When rotated the extra 6 px of hit area moves from the right edge to the left, the side
        // where onScrollStrip places the strip.
        if (AppConfig.rotation != 0) offset = -6;
        if (inRect(this.x + offset, this.y, this.width + 6, this.height, touchX, touchY)) {
            int pressY = touchY - this.y;
            // The strip only counts when the scroll bar shows a thumb; in that case no control is
            // hit-tested.
            if (onScrollStrip(touchX, touchY) && MkBookApp.instance.getScrollBar().highlightHeight != 0) {
                dragging = true;
                pressY = touchY - this.y;
            } else {
                for (int k = 0; k < 6; k++) {
                    // Touch points become content coordinates by adding scrollOffset; force is
                    // true so the toggle may flip and any slider may become active. The first hit
                    // ends the loop.
                    if (handleItemTouch(touchX - this.x, touchY - this.y + scrollOffset, items[k][0], items[k][1], sliderTrackWidth, sliderHeight, k, true)) {
                        break;
                    }
                }
            }
            // Recorded for both branches so either kind of drag starts from here.
            dragStartY = pressY;
            dragStartOffset = scrollOffset;
            return true;
        }
        return false;
    }

    public final boolean onDrag(int touchX, int touchY) {
        int offset = 0;
        if (AppConfig.rotation != 0) offset = -6;
        if (inRect(this.x + offset, this.y, this.width + 6, this.height, touchX, touchY)) {
            int dragX = touchX - this.x;
            int dragY = touchY - this.y;

            // Scrolling happens only when the content overflows the panel; the slider updates
            // below run either way.
            if (totalHeight > this.height) {
                if (!dragging) {
                    // Content follows the finger: moving up 30 px raises scrollOffset by 30.
                    scrollOffset = dragStartOffset - (dragY - dragStartY);
                } else {
                    int diffY = dragY - dragStartY;
                    // Thumb movement is scaled to content movement: with totalHeight 389, height
                    // 320 and thumb 263, a 10 px drag gives 10 * 69 / 57 = 12.
                    int delta = diffY * (totalHeight - this.height) / (this.height - MkBookApp.instance.getScrollBar().highlightHeight);
                    scrollOffset = dragStartOffset + delta;
                }
                // Clamp so neither the top nor the bottom of the content scrolls past the panel.
                if (scrollOffset < 0) scrollOffset = 0;
                if (scrollOffset + this.height > totalHeight) {
                    scrollOffset = totalHeight - this.height;
                    MkBookApp.instance.getScrollBar().highlightTop = (MkBookApp.instance.getScrollBar().getHeight() - MkBookApp.instance.getScrollBar().highlightHeight);
                }
            }
            for (int k = 0; k < 6; k++) {
                // force is false, so only the slider activated by the press updates and the toggle
                // never flips on a drag.
                handleItemTouch(dragX, dragY + scrollOffset, items[k][0], items[k][1], sliderTrackWidth, sliderHeight, k, false);
            }
            syncScrollBar();
            return true;
        }
        return false;
    }

    /**
     * Maps scrollOffset proportionally onto the bar: at the maximum offset 69 with height 320 and
     * thumb 263, the top is 69 * 57 / 69 = 57, the bar's bottom minus the thumb.
     */
    public final void syncScrollBar() {
        MkBookApp.instance.getScrollBar().highlightTop = (scrollOffset * (this.height - MkBookApp.instance.getScrollBar().highlightHeight)) / (totalHeight - this.height);
        MkBookApp.instance.getScrollBar().highlightHeight = thumbLength;
    }

    /**
     * dragging is cleared even when the release falls outside the panel; activeItem only when
     * inside.
     */
    public final boolean onRelease(int touchX, int touchY) {
        dragging = false;
        int offset = 0;
        if (AppConfig.rotation != 0) offset = -6;
        if (inRect(this.x + offset, this.y, this.width + 6, this.height, touchX, touchY)) {
            activeItem = -1;
            return true;
        }
        return false;
    }

    /**
     * Returns true when the point hits the control at (x, y) and the control acts; pointX and
     * pointY are in content coordinates.
     */
    private boolean handleItemTouch(int pointX, int pointY, int x, int y, int trackWidth, int h, int index, boolean force) {
        // The toggle flips only on a press (force) that lands inside the image
        // bounds. The bounds are exclusive on all four edges.
        if (index == 5) {
            if (pointY > y && pointY < y + onImage.getHeight() && pointX > x && pointX < x + onImage.getWidth()) {
                if (!force) return false;
                // imagesShown flips here as well, so the next paint shows the new state; action 48
                // turns images on and 49 turns them off.
                if (!imagesShown) {
                    imagesShown = true;
                    handler.executeMenuAction(48);
                } else {
                    imagesShown = false;
                    handler.executeMenuAction(49);
                }
                activeItem = 5;
                return true;
            }
        } else {
            // Slider hits are exclusive on every edge, so pointX - x stays within 1..trackWidth - 1 and
            // each formula below stays in range.
            if (pointY > y && pointY < y + h && pointX > x && pointX < x + trackWidth) {
                // A drag moves only the slider the press landed on.
                if (!force && activeItem != index) return false;
                int value;
                switch (index) {
                    case 0:
                        // Three steps, 0..2: trackWidth 150 and pointX - x 120 give 360/150 = 2, which
                        // sends action 41. Index 3 would overflow fontSizeText in paint.
                        fontSizeIndex = 3 * (pointX - x) / trackWidth;
                        handler.executeMenuAction(fontSizeIndex + 39);
                        activeItem = 0;
                        break;
                    case 1:
                        // Five steps give 2, 4, 6, 8 or 10.
                        value = 2 + 2 * (5 * (pointX - x) / trackWidth);
                        // The change is sent as steps: action 38 once per 2 up, 37 once per 2
                        // down, e.g. 4 to 8 sends 38 twice.
                        if (value - lineSpacing > 0) {
                            for (int v = 0; v < (value - lineSpacing) / 2; v++) handler.executeMenuAction(38);
                        } else if (value - lineSpacing < 0) {
                            for (int v = 0; v < (lineSpacing - value) / 2; v++) handler.executeMenuAction(37);
                        }
                        lineSpacing = value;
                        activeItem = 1;
                        break;
                    case 2:
                        // Ten steps 1..10, each with its own action 53..62; trackWidth 150 and
                        // pointX - x 75 give 750 / 150 + 1 = 6, which sends 58.
                        preloadCount = 10 * (pointX - x) / trackWidth + 1;
                        switch (preloadCount) {
                            case 1:
                                handler.executeMenuAction(53);
                                break;
                            case 2:
                                handler.executeMenuAction(54);
                                break;
                            case 3:
                                handler.executeMenuAction(55);
                                break;
                            case 4:
                                handler.executeMenuAction(56);
                                break;
                            case 5:
                                handler.executeMenuAction(57);
                                break;
                            case 6:
                                handler.executeMenuAction(58);
                                break;
                            case 7:
                                handler.executeMenuAction(59);
                                break;
                            case 8:
                                handler.executeMenuAction(60);
                                break;
                            case 9:
                                handler.executeMenuAction(61);
                                break;
                            case 10:
                                handler.executeMenuAction(62);
                                break;
                        }
                        activeItem = 2;
                        break;
                    case 3:
                        // Three steps give 10, 20 or 30, sending 50, 51 or 52.
                        listItemCount = 10 * (3 * (pointX - x) / trackWidth + 1);
                        switch (listItemCount) {
                            case 10:
                                handler.executeMenuAction(50);
                                break;
                            case 20:
                                handler.executeMenuAction(51);
                                break;
                            case 30:
                                handler.executeMenuAction(52);
                                break;
                        }
                        activeItem = 3;
                        break;
                    case 4:
                        // Five steps give 2..10; 2 to 8 send 44..47 and 10 sends 100.
                        cacheCount = 2 * (5 * (pointX - x) / trackWidth + 1);
                        switch (cacheCount) {
                            case 2:
                                handler.executeMenuAction(44);
                                break;
                            case 4:
                                handler.executeMenuAction(45);
                                break;
                            case 6:
                                handler.executeMenuAction(46);
                                break;
                            case 8:
                                handler.executeMenuAction(47);
                                break;
                            case 10:
                                handler.executeMenuAction(100);
                                break;
                        }
                        activeItem = 4;
                        break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive on all edges, unlike the exclusive tests in handleItemTouch.
     */
    private static boolean inRect(int x, int y, int width, int height, int px, int py) {
        if (px < x || px > x + width) return false;
        return py >= y && py <= y + height;
    }

    /**
     * Every y is a content coordinate minus scrollOffset, so the layout computed in setBounds
     * scrolls as one piece.
     */
    protected final void paint(Graphics g) {
        if (!isVisible()) return;
        g.setColor(COLORS[7]);
        g.fillRect(0, 0, this.width, this.height);

        g.setColor(COLORS[2]);
        g.setFont(AppConfig.smallFont);
        g.drawString("字体设置", this.marginLeft, this.marginTop - scrollOffset, Graphics.TOP | Graphics.LEFT);
        //字体设置项
        g.setColor(COLORS[5]);
        // First box: a rounded fill with an outline, two rows tall.
        g.fillRoundRect(marginLeft, marginTop * 2 + AppConfig.c_xiao - scrollOffset, width - 2 * this.marginLeft, 2 * rowHeight, this.width / 20, this.width / 20);
        g.setColor(COLORS[6]);
        g.drawRoundRect(marginLeft, marginTop * 2 + AppConfig.c_xiao - scrollOffset, width - 2 * this.marginLeft, 2 * rowHeight, this.width / 20, this.width / 20);
        g.setColor(COLORS[5]);
        // Divider drawn twice, one pixel apart in two colors, ending just inside the box's right
        // edge.
        g.drawLine(marginLeft + 1, marginTop * 2 + AppConfig.c_xiao + this.rowHeight - scrollOffset, width + marginLeft - 2 * marginLeft - 1, marginTop * 2 + AppConfig.c_xiao + this.rowHeight - scrollOffset);
        g.setColor(COLORS[6]);
        g.drawLine(marginLeft + 1, marginTop * 2 + AppConfig.c_xiao + this.rowHeight + 1 - scrollOffset, width + marginLeft - 2 * marginLeft - 1, marginTop * 2 + AppConfig.c_xiao + this.rowHeight + 1 - scrollOffset);
        g.setColor(COLORS[2]);
        g.drawString("文字大小", 2 * marginLeft, marginTop * 2 + AppConfig.c_xiao + labelInset - scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawString("文字行距", 2 * marginLeft, marginTop * 2 + AppConfig.c_xiao + rowHeight + labelInset - scrollOffset, Graphics.TOP | Graphics.LEFT);

        // Second header and a four-row box for preload, list size, cache size and the toggle.
        g.drawString("页面设置", this.marginLeft, marginTop * 3 + AppConfig.c_xiao + 2 * rowHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.setColor(COLORS[5]);
        g.fillRoundRect(marginLeft, marginTop * 4 + 2 * AppConfig.c_xiao + 2 * rowHeight - scrollOffset, width - 2 * this.marginLeft, 4 * rowHeight, this.width / 20, this.width / 20);
        g.setColor(COLORS[6]);
        g.drawRoundRect(marginLeft, marginTop * 4 + 2 * AppConfig.c_xiao + 2 * rowHeight - scrollOffset, width - 2 * this.marginLeft, 4 * rowHeight, this.width / 20, this.width / 20);
        g.setColor(COLORS[5]);
        // i counts rows from the content top, so 3..5 are the three dividers inside the second
        // box.
        for (int i = 3; i < 6; i++) {
            g.drawLine(marginLeft + 1, marginTop * 4 + 2 * AppConfig.c_xiao + i * rowHeight - scrollOffset, width + marginLeft - 2 * marginLeft - 1, marginTop * 4 + 2 * AppConfig.c_xiao + i * rowHeight - scrollOffset);
        }
        g.setColor(COLORS[6]);
        for (int i = 3; i < 6; i++) {
            g.drawLine(marginLeft + 1, marginTop * 4 + 2 * AppConfig.c_xiao + i * rowHeight + 1 - scrollOffset, width + marginLeft - 2 * marginLeft - 1, marginTop * 4 + 2 * AppConfig.c_xiao + i * rowHeight + 1 - scrollOffset);
        }
        g.setColor(COLORS[2]);
        g.drawString("预下载", 2 * marginLeft, marginTop * 4 + 2 * AppConfig.c_xiao + 2 * rowHeight + this.labelInset - scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawString("列表项数", 2 * marginLeft, marginTop * 4 + 2 * AppConfig.c_xiao + 3 * rowHeight + this.labelInset - scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawString("缓存数量", 2 * marginLeft, marginTop * 4 + 2 * AppConfig.c_xiao + 4 * rowHeight + this.labelInset - scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawString("图片显示", 2 * marginLeft, marginTop * 4 + 2 * AppConfig.c_xiao + 5 * rowHeight + this.labelInset - scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.setColor(COLORS[3]);
        g.fillRoundRect(items[0][0], items[0][1] - scrollOffset, sliderTrackWidth, sliderHeight, width / 30, width / 30);
        g.fillRoundRect(items[1][0], items[1][1] - scrollOffset, sliderTrackWidth, sliderHeight, width / 30, width / 30);

        for (int i = 2; i < 5; i++) {
            g.fillRoundRect(items[i][0], items[i][1] - scrollOffset, sliderTrackWidth, sliderHeight, width / 30, width / 30);
        }
        if (imagesShown) {
            g.drawImage(onImage, items[5][0], items[5][1] - scrollOffset, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(offImage, items[5][0], items[5][1] - scrollOffset, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(COLORS[4]);
        // Filled length is proportional to the value; font size uses (index + 1) / 3, so the
        // smallest size still fills a third.
        g.fillRoundRect(items[0][0], items[0][1] - scrollOffset, (sliderTrackWidth) * (fontSizeIndex + 1) / 3, sliderHeight, width / 30, width / 30);
        g.fillRoundRect(items[1][0], items[1][1] - scrollOffset, sliderTrackWidth * lineSpacing / 10, sliderHeight, width / 30, width / 30);
        g.fillRoundRect(items[2][0], items[2][1] - scrollOffset, sliderTrackWidth * preloadCount / 10, sliderHeight, width / 30, width / 30);
        g.fillRoundRect(items[3][0], items[3][1] - scrollOffset, sliderTrackWidth * (listItemCount / 10) / 3, sliderHeight, width / 30, width / 30);
        g.fillRoundRect(items[4][0], items[4][1] - scrollOffset, sliderTrackWidth * (cacheCount / 2) / 5, sliderHeight, width / 30, width / 30);
        g.setColor(COLORS[2]);

        // Value labels sit one text height above their track, ending near the right end of the
        // fill and shifted left by w_xiao.
        g.drawString(fontSizeText[fontSizeIndex], this.sliderX + sliderTrackWidth * (fontSizeIndex + 1) / 3 - AppConfig.w_xiao, marginTop * 2 + AppConfig.c_xiao + (rowHeight - sliderHeight - AppConfig.c_xiao) / 2 - scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawString(lineSpacing + "", this.sliderX + sliderTrackWidth * (lineSpacing - 1) / 9 - AppConfig.w_xiao, marginTop * 2 + AppConfig.c_xiao + (rowHeight - sliderHeight - AppConfig.c_xiao) / 2 + rowHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawString(preloadCount + "", this.sliderX + sliderTrackWidth * preloadCount / 10 - AppConfig.w_xiao, marginTop * 4 + 2 * AppConfig.c_xiao + (rowHeight - sliderHeight - AppConfig.c_xiao) / 2 + 2 * rowHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawString(listItemCount + "", this.sliderX + sliderTrackWidth * (listItemCount / 10) / 3 - AppConfig.w_xiao, marginTop * 4 + 2 * AppConfig.c_xiao + (rowHeight - sliderHeight - AppConfig.c_xiao) / 2 + 3 * rowHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawString(cacheCount + "", this.sliderX + sliderTrackWidth * (cacheCount / 2) / 5 - AppConfig.w_xiao, marginTop * 4 + 2 * AppConfig.c_xiao + (rowHeight - sliderHeight - AppConfig.c_xiao) / 2 + 4 * rowHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
    }

    // Whether the touch point lies on the 10px scroll bar strip at the screen edge
    private static boolean onScrollStrip(int px, int py) {
        // Screen coordinates: a full-height strip at the left edge when rotated, otherwise at the
        // right edge above the tool bar.
        if (AppConfig.rotation != 0) {
            return inRect(0, 0, 10, ScreenSwitcher.screenHeight, px, py);
        }
        return inRect(ScreenSwitcher.screenWidth - 10, 0, 10, ScreenSwitcher.screenHeight - AppConfig.toolBarHeight, px, py);
    }
}
