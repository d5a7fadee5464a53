/*
 * Draws the reader's page elements onto a MIDP Graphics: wrapped text and links from per-line
 * offset ranges, lines kept in a ring buffer of char rows, skinned input boxes, dropdown choices,
 * menu list items with a focus frame, and page backgrounds. Colours, fonts and spacing come from
 * AppConfig, and images come from SkinCache. The one shared object holds the horizontal scroll
 * state for an overflowing focused title. runInit sizes that state for a text, each
 * paintTitleUpdate or focused paintXY(MenuItem) call advances it by one step, and runClear stops
 * it. Several methods save the caller's clip, narrow it while drawing and then restore it.
 */
package app.reader.page;

import app.cache.MenuNode;
import app.cache.PageCache;
import app.core.AppConfig;
import app.model.ImageEntry;
import app.model.Item;
import app.model.LinkItem;
import app.model.LinkedText;
import app.model.MenuItem;
import app.model.SelectItem;
import app.model.TextNode;
import app.skin.SkinCache;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.MkBookApp;

/**
 * 文本、输入框、下拉菜单和列表项的绘制工具，
 * 并维护选中项标题的横向滚动状态。
 */
public final class TextPainter {

    /**
     * Created on the first getInstance call; callers that go through getInstance share these
     * runner fields, so only one title scrolls at a time.
     */
    private static TextPainter instance;

    // ---- Runner state ----
    private int runOffset;
    /**
     * The width in pixels by which the title overflows its box. runOffset stays within about
     * -runLimit to 0.
     */
    private int runLimit;
    /**
     * True while the title moves left (runOffset decreasing). runBack is true while it moves
     * back to 0.
     */
    private boolean runLeft;
    private boolean runBack;
    /**
     * Set by runInit when text overflows and cleared only by runClear. paintXY(MenuItem) advances
     * the runner only while this is set, but paintTitleUpdate advances it regardless.
     */
    private boolean runEnabled;

    /**
     * Package-private, so code outside this package reaches the object only through getInstance.
     */
    TextPainter() {
    }

    /**
     * Lazily creates the single instance on first use and returns the same object afterwards.
     */
    public static TextPainter getInstance() {
        if (instance == null) {
            instance = new TextPainter();
        }
        return instance;
    }

    /**
     * ranges holds the [start, end) offsets of each wrapped line of node.text. A non-null tframe selects
     * lines tframe[2] through tframe[3] inclusive. The first lineCount lines are indented by
     * pageSize. Continuation lines start at x 8, one row every fontHeight + lineSpacing pixels. Anchor
     * 20 is TOP | LEFT. When lineCount exceeds ranges.length, nothing is drawn.
     */
    public static void paintXY(TextNode node, int x, int y, int[][] ranges, Graphics g, int[] tframe){
        int first=0;
        int end=0;
        if (null!=ranges){
            end=ranges.length;
        }
        if (tframe!=null){
            first=tframe[2];
            end=tframe[3]+1;
        }
        g.setColor(AppConfig.pageTextColor);
        // Without ranges the whole text is one line. It is shifted right by pageSize only when
        // lineCount is positive.
        if (ranges==null){
            g.drawString(node.text, x + ((node.lineCount > 0) ? node.pageSize : 0), y, 20);
            return;
        } else if (node.lineCount==0){
            g.drawString(node.text.substring(ranges[first][0], ranges[first][1]), x, y, 20);
            for (int i = first + 1, j = 1; i < end; i++, j++)
                g.drawString(node.text.substring(ranges[i][0], ranges[i][1]), 8, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            return;
        } else if (node.lineCount<=ranges.length){

            if (first < node.lineCount)
                g.drawString(node.text.substring(ranges[first][0], ranges[first][1]), x + node.pageSize, y, 20);
            else
                g.drawString(node.text.substring(ranges[first][0], ranges[first][1]), x, y, 20);

            for (int i = first + 1, j = 1; i < end; i++, j++)

                if (i < node.lineCount)
                    g.drawString(node.text.substring(ranges[i][0], ranges[i][1]), 8 + node.pageSize, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
                else
                    g.drawString(node.text.substring(ranges[i][0], ranges[i][1]), 8, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
        }
    }

    /**
     * tframe takes precedence over mode: only line tframe[2] is drawn, at y + offsetY. A nonzero mode
     * draws lines head to tail from row 0 at y = offsetY. Otherwise line head sits at (x, y) and the rest
     * follow from row 1 at x 8.
     */
    public final void paintChar(int x, int y, int mode, char[][] rows, int head, int tail, Graphics g, int[] tframe, int offsetY) {
        // A null rows array draws nothing and leaves the colour unchanged.
        if (rows == null)
            return;
        g.setColor(AppConfig.pageTextColor);
        // Only the single row tframe[2] is drawn; head, tail and mode are ignored.
        if (tframe != null) {
            g.drawChars(rows[tframe[2]], 0, rows[tframe[2]].length, x, y + offsetY, 20);
            return;
        }
        // The caller's x and y are not used here; rows start at x 8 and y offsetY.
        if (mode != 0) {
            paintCharXY(8, offsetY, rows, 0, head, tail, g);
            return;
        }
        // The head line keeps the caller's x. The following lines start from row 1 at x 8, and
        // when tail equals head only this one line appears. With 10 slots, head 9 and tail 1, head
        // + 1 is 10, so the first ring pass is empty and slots 0 and 1 land on rows 1 and 2.
        g.drawChars(rows[head], 0, rows[head].length, x, y, 20);
        if (tail != head) {
            paintCharXY(8, y, rows, 1, head + 1, tail, g);
        }
    }

    // 从 head 行画到 tail 行，head > tail 时绕回数组开头继续画
    private static void paintCharXY(int x, int y, char[][] rows, int firstLine, int head, int tail, Graphics g) {
        // Ring-buffer case: draws lines head to the end of the array, then lines 0 to tail. With 10
        // slots, head 8 and tail 1, the rows are 8, 9, 0, 1. A null slot in the first pass ends
        // drawing before the wrapped part.
        if (head > tail) {
            for (int i = head, j = firstLine; i < rows.length; i++, j++) {
                if (rows[i] == null)
                    return;
                g.drawChars(rows[i], 0, rows[i].length, x, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
            // The row counter continues from where the first pass stopped. This pass has no null
            // test, so every slot from 0 to tail must hold a row.
            for (int i = 0, j = firstLine + (rows.length - head); i <= tail; i++, j++) {
                g.drawChars(rows[i], 0, rows[i].length, x, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
        } else {
            // Contiguous case: lines head to tail, stopping at the first empty slot.
            for (int i = head, j = firstLine; i <= tail; i++, j++) {
                if (rows[i] == null)
                    return;
                g.drawChars(rows[i], 0, rows[i].length, x, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
        }
    }

    /**
     * Returns true only when text is wider than width. runLimit then holds the hidden width, for
     * example 130 - 100 = 30 px. The cycle always restarts at offset 0 in the leftward phase. When
     * the text fits, runEnabled keeps its previous value, but runLimit 0 keeps the offset at 0.
     */
    public final boolean runInit(String text, int width, Font font) {
        // Offset and limit are reset before measuring, so text that fits leaves runOffset at 0 and
        // runUpdate cannot move it.
        runOffset = 0;
        runLimit = 0;
        boolean result = false;
        int stringWidth = 0;
        // The width is measured once and kept in stringWidth, which the overflow amount is derived
        // from.
        if ((stringWidth = font.stringWidth(text)) > width) {
            result = true;
            runLimit = stringWidth - width;
            runEnabled = true;
        } else {
            result = false;
        }
        runLeft = true;
        runBack = false;
        return result;
    }

    /**
     * Unlike runInit, this also clears runEnabled, so a focused menu item stops advancing the
     * runner until runInit next finds overflowing text.
     */
    public final void runClear() {
        runOffset = 0;
        runLimit = 0;
        runLeft = false;
        runBack = false;
        runEnabled = false;
    }

    /**
     * Each call moves the title 2 px. While runLeft is set, runOffset walks from 0 down to
     * -runLimit. Then runBack walks it back up to 0, and the cycle repeats. With runLimit 30
     * that is 15 steps out and 15 back; an odd runLimit such as 31 overshoots to -32. With
     * runLimit 0 the flags flip on each call but runOffset stays 0.
     */
    private void runUpdate() {
        // Leftward phase: 2 px per call until the offset reaches -runLimit or passes it, then hand
        // over to the return phase.
        if (runLeft) {
            if (runOffset > -runLimit) {
                runOffset -= 2;
            } else {
                runLeft = false;
                runBack = true;
            }
        }

        // This is not an else branch. On the call that ends the leftward phase, this block runs
        // too and already moves 2 px right. With runLimit 30 the offsets go -28, -30, -28, so -30
        // shows for one paint. At 0 the call only flips the flags, and the title holds still for
        // one extra paint.
        if (runBack) {
            if (runOffset < 0) {
                runOffset += 2;
            } else {
                runLeft = true;
                runBack = false;
            }
        }
    }

    public static void paintXY(LinkedText link, int x, int y, int[][] ranges, boolean focused, Graphics g) {
        // Unfocused links take their colour from the checked state. Focused ones get a highlight 1
        // px to the left and 2 px wider than each line, and the text is then drawn in focusTextColor.
        if (!focused)
            if (!link.checked)
                g.setColor(AppConfig.linkColor);
            else
                g.setColor(AppConfig.visitedLinkColor);
        // A link without ranges is one line, indented by pageSize when lineCount is positive. Its
        // highlight is measured from the whole text.
        if (ranges == null) {
            if (focused) {
                g.setColor(AppConfig.focusFillColor);
                g.fillRect(x - 1 + ((link.lineCount > 0) ? link.pageSize : 0), y, AppConfig.currentFont.stringWidth(link.text) + 2, AppConfig.currentFontHeight);
                g.setColor(AppConfig.focusTextColor);
            }
            g.drawString(link.text, x + ((link.lineCount > 0) ? link.pageSize : 0), y, 20);
            return;
        }
        if (focused) {
            g.setColor(AppConfig.focusFillColor);
            if (link.lineCount > 0)
                g.fillRect(x - 1 + link.pageSize, y, AppConfig.currentFont.stringWidth(link.text.substring(ranges[0][0], ranges[0][1])) + 2, AppConfig.currentFontHeight);
            else
                g.fillRect(x - 1, y, AppConfig.currentFont.stringWidth(link.text.substring(ranges[0][0], ranges[0][1])) + 2, AppConfig.currentFontHeight);

            g.setColor(AppConfig.focusTextColor);
        }
        // No indentation. Continuation lines sit at x 8, and their highlight starts 1 px earlier
        // at x 7.
        if (link.lineCount == 0) {
            g.drawString(link.text.substring(ranges[0][0], ranges[0][1]), x, y, 20);
            for (int i = 1, j = 1; i < ranges.length; i++, j++) {
                if (focused) {
                    g.setColor(AppConfig.focusFillColor);
                    g.fillRect(7, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), AppConfig.currentFont.stringWidth(link.text.substring(ranges[i][0],
                            ranges[i][1])) + 2, AppConfig.currentFontHeight);
                    g.setColor(AppConfig.focusTextColor);
                }

                g.drawString(link.text.substring(ranges[i][0], ranges[i][1]), 8, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
            return;
        } else if (link.lineCount <= ranges.length) {
            g.drawString(link.text.substring(ranges[0][0], ranges[0][1]), x + link.pageSize, y, 20);
            for (int i = 1, j = 1; i < link.lineCount; i++, j++) {
                if (focused) {
                    g.setColor(AppConfig.focusFillColor);
                    g.fillRect(7 + link.pageSize, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), AppConfig.currentFont.stringWidth
                            (link.text.substring(ranges[i][0], ranges[i][1])) + 2, AppConfig.currentFontHeight);
                    g.setColor(AppConfig.focusTextColor);
                }
                g.drawString(link.text.substring(ranges[i][0], ranges[i][1]), 8 + link.pageSize, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
            for (int i = link.lineCount, j = link.lineCount; i < ranges.length; i++, j++) {
                if (focused) {
                    g.setColor(AppConfig.focusFillColor);
                    g.fillRect(7, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), AppConfig.currentFont.stringWidth(link.text.substring(ranges[i][0],
                            ranges[i][1])) + 2, AppConfig.currentFontHeight);
                    g.setColor(AppConfig.focusTextColor);
                }
                g.drawString(link.text.substring(ranges[i][0], ranges[i][1]), 8, y + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
        }
    }

    // 绘制滚动标题
    public final void paintTitleUpdate(boolean focused, LinkedText link, int x, int y, int boxWidth, Graphics g) {
        if (focused) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // setClip replaces the caller's clip, so the clip is saved first and restored after
            // drawing. The text is cut to boxWidth pixels of width, and each paint advances the scroll
            // by one step.
            g.setClip(x, y, boxWidth, AppConfig.currentFontHeight);
            runUpdate();
            g.setColor(AppConfig.focusFillColor);
            // The fill width comes from the unshifted full text and does not move with runOffset.
            // The clip trims it to the box, including the 1 px left of x. The offset range is the
            // one computed by the last runInit call.
            g.fillRect(x - 1, y, AppConfig.currentFont.stringWidth(link.text) + 2, AppConfig.currentFontHeight);
            g.setColor(AppConfig.focusTextColor);
            g.drawString(link.text, x + runOffset, y, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            // Unfocused titles are drawn at a fixed x with no clip and do not touch the runner, so
            // scrolling advances only while the title has focus.
            g.setColor(AppConfig.linkColor);
            g.drawString(link.text, x, y, 20);
        }
    }

    // 绘制图片，无图时画灰色占位块，获得焦点时加边框
    public static void drawCoverImage(boolean focused, ImageEntry image, int x, int y, Graphics g) {

        // Without an icon, a placeholder block is drawn only when imageMode is 0; otherwise nothing
        // appears.
        if (image.icon == null) {
            if (AppConfig.imageMode == 0) {
                g.setColor(12434877);
                g.fillRect(x, y, image.width, image.height);
            }
        } else {
            // The focused case draws the same image and then outlines it in focusFillColor. The
            // outline uses the icon's own size, while the placeholder above uses the entry's width
            // and height.
            if (!focused) {
                g.drawImage(image.icon, x, y, 20);
            } else {
                g.drawImage(image.icon, x, y, 20);
                g.setColor(AppConfig.focusFillColor);
                g.drawRect(x, y, image.icon.getWidth(), image.icon.getHeight());
            }
        }
    }

    /**
     * 绘制输入框
     */
    public final void paintInput(LinkItem field, int x, int y, boolean showCursor, Graphics graphics, boolean focused, boolean f, boolean ib) {

        // The box is moved down by half the line spacing so it sits inside the row's gap.
        y = y + (AppConfig.lineSpacing / 2);
        // labelHighlight is 0 and never changes, so the label below is always drawn in white.
        int labelHighlight = 0;
        int labelOffset = 0;

        if (field.hint != null) {
            // labelOffset is minus the width of a fixed sample string minus 12. x becomes that
            // label width itself, not the caller's x plus it. With a 30 px sample, labelOffset is
            // -42, the box starts at x 42, and the allowed width shrinks by 42.
            labelOffset = -AppConfig.currentFont.stringWidth("GG号") - 12;
            if (labelHighlight != 0) {
                graphics.setColor(AppConfig.labelHighlightColor);
            } else {
                graphics.setColor(0x00FFFFFF);
            }
            graphics.drawString(field.hint, x, y, Graphics.LEFT | Graphics.TOP);
            // 输入框画在标签之后
            x = -labelOffset;
        }

        int textMaxHeight = AppConfig.currentFontHeight;
        int allowedHeight = field.height;
        int allowedWidth = field.width + labelOffset;
        int tileRows = 0;
        int tileColumns = 0;
        int boxTop = 0;
        // The indexes below choose tiles by position: corners at 0, 1, 3 and 4; top, bottom and
        // centre fill at 2, 5 and 6; left and right edges at 7 and 8.
        Image tiles[] = {SkinCache.inputLeftUpImage, SkinCache.inputLeftDownImage,
                SkinCache.inputCenterUpImage, SkinCache.inputRightUpImage,
                SkinCache.inputRightDownImage, SkinCache.inputCenterDownImage,
                SkinCache.inputCenterImage, SkinCache.inputLeftCenterImage,
                SkinCache.inputRightCenterImage};
        // cornerHeight is the corner tile's height. tileRows counts tile rows: top and bottom, plus enough
        // middle rows to cover the text height plus 4 px of padding, rounded up. With fontHeight
        // 16, an 8 px corner and a 4 px middle tile: (20 - 16) / 4 + 2 = 3 rows, and the box is 20
        // high. With a 12 px corner, 20 < 24, so tileRows is 2 and the box is 24 high.
        int cornerHeight = tiles[0].getHeight();
        // Every column is assumed to be as wide as the top edge tile, and every middle row as high
        // as the centre tile.
        int centerHeight = tiles[6].getHeight();
        int tileWidth = tiles[2].getWidth();
        int boxHeight;
        if (textMaxHeight + 4 < (cornerHeight * 2)) {
            tileRows = 2;
            boxHeight = cornerHeight * 2;
        } else {
            tileRows = ((textMaxHeight + 4) - (cornerHeight * 2)) / centerHeight + 2;
            if (((textMaxHeight + 4) - (cornerHeight * 2)) % centerHeight != 0)//处理余数
                tileRows++;
            boxHeight = textMaxHeight + 4;
        }

        // Both branches work out to y + (allowedHeight - boxHeight) / 2. A 20 px box in a 30 px
        // field starts at y + 5, and in a 16 px field at y - 2.
        if (boxHeight > allowedHeight) {
            boxTop = y - (boxHeight - allowedHeight) / 2;
        } else {
            boxTop = y + (allowedHeight - boxHeight) / 2;
        }

        // The width is cut down to whole tiles. A width of 100 with 8 px tiles leaves remainder 4,
        // so 96 px and 12 columns.
        int remainder = allowedWidth % tileWidth;
        allowedWidth = allowedWidth - remainder;
        tileColumns = allowedWidth / tileWidth;
        // Anchor 3 is HCENTER | VCENTER, so these are tile-centre rows. For a 20 px box with 8 px
        // corners and one 4 px middle row, the top corner centres at boxTop + 4 and covers 0 to 8.
        // The bottom corner centres at boxTop + 15 and covers 11 to 19.
        int bottomRow = boxTop + (boxHeight + (tileRows - 2) * centerHeight + cornerHeight) / 2 - 1;
        int topRow = boxTop + (boxHeight - (tileRows - 2) * centerHeight - cornerHeight) / 2;

        // Each tile's x is its column centre: x + tileWidth / 2 + tileWidth * column.
        graphics.drawImage(tiles[0], x + tileWidth / 2, topRow, 3);
        graphics.drawImage(tiles[1], x + tileWidth / 2, bottomRow, 3);

        // Top edge tiles fill the columns between the two corners.
        for (int f1 = 1; f1 < tileColumns - 1; f1++) {
            graphics.drawImage(tiles[2], x + tileWidth / 2 + tileWidth * f1, topRow, 3);
        }

        graphics.drawImage(tiles[3], x + tileWidth / 2 + tileWidth * (tileColumns - 1), topRow, 3);
        graphics.drawImage(tiles[4], x + tileWidth / 2 + tileWidth * (tileColumns - 1), bottomRow, 3);

        for (int i2 = 1; i2 < tileColumns - 1; i2++) {
            graphics.drawImage(tiles[5], x + tileWidth / 2 + tileWidth * i2, bottomRow, 3);
        }
        if (tileRows > 2) {

            // Middle rows are centred on the box centre. Centre tiles cover columns 0 to
            // tileColumns - 2. The left edge tile, drawn after them, covers column 0, and the
            // right edge tile fills the last column.
            for (int i3 = 0; i3 < tileRows - 2; i3++) {
                for (int j2 = 0; j2 < tileColumns - 1; j2++) {
                    graphics.drawImage(tiles[6], x + tileWidth / 2 + tileWidth * j2, boxTop + boxHeight / 2 - (tileRows - 3) * centerHeight / 2 + centerHeight * i3, 3);
                    graphics.drawImage(tiles[7], x + tileWidth / 2, boxTop + boxHeight / 2 - (tileRows - 3) * centerHeight / 2 + centerHeight * i3, 3);
                    graphics.drawImage(tiles[8], x + tileWidth / 2 + tileWidth * (tileColumns - 1), boxTop + boxHeight / 2 - (tileRows - 3) * centerHeight / 2 + centerHeight * i3, 3);
                }
            }
        }
        //绘制输入的文字
        String text = field.url;
        String inputText = "";
        StringBuffer inputPass = new StringBuffer("");
        if (text != null) {
            graphics.setColor(0x00000000);
            int end = 0;
            // Finds how many characters fit in width + labelOffset - 18 px by measuring growing
            // prefixes. At the first prefix of i1 characters that does not fit, kind 3 keeps i1
            // characters and other kinds keep i1 - 1. If every measured prefix fits, the whole
            // text is kept. The whole text itself is never measured.
            for (int i1 = 0; i1 < text.length(); i1++) {
                if (AppConfig.currentFont.stringWidth(text.substring(0, i1)) < field.width + labelOffset - 18) {
                    end = text.length();
                } else {
                    if (field.kind == 3) {
                        end = i1;
                    } else {
                        end = i1 - 1;
                    }
                    break;
                }
            }
            inputText = text.substring(0, end);
            // Kind 2 shows one star for each character of the full text, not of the cut inputText.
            if (field.kind == 2) {
                if (text != null && !text.equals("")) {
                    for (int ii = 0; ii < text.length(); ii++) {
                        inputPass.append("*");
                    }
                }
                // Text is centred against field.height, not against the tiled boxHeight.
                graphics.drawString(inputPass.toString(), x + 5, (field.height - AppConfig.currentFontHeight) / 2 + y, Graphics.LEFT | Graphics.TOP);

            } else {
                graphics.drawString(inputText, x + 5, (field.height - AppConfig.currentFontHeight) / 2 + y, Graphics.LEFT | Graphics.TOP);
                // A non-null name that still fits is drawn in white on a blue block. The block
                // starts 3 px left of the visible text's end and is 6 px plus one sample glyph
                // wide.
                if (field.name != null && AppConfig.currentFont.stringWidth(inputText) < field.width + labelOffset) {
                    graphics.setColor(0x000000ff);
                    graphics.fillRect(x + 5 + AppConfig.currentFont.stringWidth(inputText)
                                    - (3),
                            (field.height - AppConfig.currentFontHeight) / 2 + y, 6 + AppConfig.currentFont.stringWidth("G"), AppConfig.currentFontHeight);
                    graphics.setColor(0x00FFFFFF);
                    graphics.drawString(field.name, x + 5 + AppConfig.currentFont.stringWidth(inputText),
                            (field.height - AppConfig.currentFontHeight) / 2 + y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        //绘制光标
        if (showCursor && focused && field.name == null) {
            // The cursor appears only while field.name is null, so it never overlaps the name
            // block. It sits 1 px past the shown or masked text and is fontHeight - 4 px tall.
            int textWidth = 0;
            if (field.kind != 2) {
                textWidth = AppConfig.currentFont.stringWidth(inputText);
            } else {
                textWidth = AppConfig.currentFont.stringWidth(inputPass.toString());
            }
            graphics.setColor(0);
            graphics.drawLine(x + 5 + textWidth + 1,
                    (field.height - AppConfig.currentFontHeight) / 2 + y + 1, x + 5 + textWidth
                    + 1,
                    (field.height - AppConfig.currentFontHeight) / 2 + y + AppConfig.currentFontHeight - 4 + 1);
        }

        //画百分比符号
        if (field.kind == 6) {
            // The percent sign goes 3 px past the visible text, in whichever colour was set last
            // above.
            graphics.drawString("%", x + 5
                            + AppConfig.currentFont.stringWidth(inputText) + 1 + 2,
                    (field.height - AppConfig.currentFontHeight) / 2 + y + 1, Graphics.LEFT | Graphics.TOP);
        }

    }

    // 绘制下拉菜单
    public final void paintList(Graphics graphics, SelectItem list, int highlighted, int left, int top) {
        // Here left is the x origin and top the y origin. Rows are fontHeight + lineSpacing
        // apart, with a 4 px inset.
        int i = 0;
        // selectedIndex decides which arrow a row gets, and highlighted decides which row gets the
        // fill. The two are independent.
        for (i = 0; i < list.choices.length; i++) {
            int x = left + 4;
            int y = top + i * (AppConfig.currentFontHeight + AppConfig.lineSpacing) + 4;
            if (list.selectedIndex == i) {
                paintListXY(graphics, list.choices[i][0], x, y, true, highlighted, i);
            } else {
                paintListXY(graphics, list.choices[i][0], x, y, false, highlighted, i);
            }
        }
    }

    /**
     * Both arrows are centred using arrow1's height, so the two images are expected to be the same
     * height. Row highlighted gets the highlight.
     */
    private static void paintListXY(Graphics graphics, String text, int x, int y, boolean selected, int highlighted, int row) {
        if (selected) {
            graphics.drawImage(SkinCache.arrow1, x, y + (AppConfig.currentFontHeight - SkinCache.arrow1.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(SkinCache.arrow2, x, y + (AppConfig.currentFontHeight - SkinCache.arrow1.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }

        if (highlighted != row) {
            graphics.setColor(AppConfig.pageTextColor);
            // Text starts arrow1's width plus 6 px right of x, whichever arrow was drawn.
            graphics.drawString(text, x + SkinCache.arrow1.getWidth() + 6, y, Graphics.LEFT | Graphics.TOP);
        } else {
            //高亮显示文字
            graphics.setColor(AppConfig.focusFillColor);
            // The fill is exactly the text width, with none of the 1 px margins that link
            // highlights get.
            graphics.fillRect(x + SkinCache.arrow1.getWidth() + 6, y, AppConfig.currentFont.stringWidth(text), AppConfig.currentFontHeight);
            graphics.setColor(AppConfig.focusTextColor);
            graphics.drawString(text, x + SkinCache.arrow1.getWidth() + 6, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    // 画一个背景
    public static void drawBarBackground(Graphics g, int x, int y, int w, int h, int originX, int originY, boolean stripOnly) {

        // Pages at level 5 get a two-tone background with a bar above their divider. Every other
        // page is filled with backgroundColor.
        if (PageCache.getInstance().getCurrent() != null && PageCache.getInstance().getCurrent().getLevel() == 5) {
            int dividerY = 0;
            if (PageCache.getInstance().getCurrent().getLevel() == 5) {
                String text = "";

                MenuNode page = PageCache.getInstance().getCurrent();
                // The page id is everything after "?id=", so the URL must end with a number;
                // otherwise parseInt throws NumberFormatException. Ids 0 to 2 choose the heading,
                // and other ids leave it empty.
                if (page.getUrl().indexOf("?id=") != -1) {
                    switch (Integer.parseInt(page.getUrl().substring(page.getUrl().indexOf("?id=") + 4))) {
                        case 2:
                            text = "在线推荐书籍：";
                            break;

                        case 1:
                            text = "最近阅读：";
                            break;

                        case 0:
                            text = "温馨提示：";
                            break;
                    }
                    // Rebuilds the divider entry's icon with the heading and records its y. dividerY
                    // stays 0 when no divider is found.
                    for (int i = 0; i < page.getTags().size(); i++) {
                        // Only type 3 entries are cast to ImageEntry and checked for the divider
                        // url. If several match, the last one sets dividerY.
                        Item item = (((Item) page.getTags().elementAt(i)));
                        if (item.type == 3) {
                            ImageEntry divider = ((ImageEntry) item);
                            if (divider.url.equals("分隔条")) {
                                divider.icon = SkinCache.getTitleBar(text, false);
                                dividerY = divider.y;
                            }
                        }
                    }
                }
            }

            int barColor = 0;
            int color = 0;
            // Skin indexes 0 to 2 set both colours; any other index leaves both at 0.
            switch (AppConfig.skinIndex) {
                case 0:
                    color = 0x002D2D2D;
                    barColor = 0x001A1A1A;
                    break;

                case 1:
                    barColor = 0x00EAEAEA;
                    color = 0x00FFFFFF;
                    break;

                case 2:
                    barColor = 0x000A0A0A;
                    color = 0x00101010;
                    break;
            }

            // stripOnly draws only a 4 px strip. Otherwise the page colour fills the area, and the
            // bar colour covers it from the top down to the divider's y minus scrollTop.
            if (stripOnly) {
                g.setColor(barColor);
                g.fillRect(x - originX, y - originY, w, 4);
            } else {
                g.setColor(color);
                g.fillRect(x - originX, y - originY, w, h);
                g.setColor(barColor);
                // The bar covers the top down to where the divider now is on screen. Once the
                // divider scrolls above the top, the height is zero or less and MIDP fillRect
                // draws nothing.
                g.fillRect(x - originX, y - originY, w, dividerY - PageCache.getInstance().getCurrent().scrollTop);
            }
        } else {
            // The clip is read and set back unchanged around a plain fill shifted by the origin.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            g.setColor(AppConfig.backgroundColor);
            g.fillRect(x - originX, y - originY, w, h);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }


    // 横向平铺绘制文字
    public static void drawTiledText(Graphics graphics, int x, int y, String text) {
        int j = 0;
        graphics.setColor(AppConfig.pageTextColor);
        int textWidth = AppConfig.currentFont.stringWidth(text);
        // x is the x origin and y the y. The loop draws as many whole copies as fit
        // in viewWidth; with viewWidth 240 and a 50 px text, that is 4 copies. text must not be empty,
        // because a zero width makes the division throw ArithmeticException.
        int times = AppConfig.viewWidth / textWidth;
        for (j = 0; j < times; j++) {
            // Copies are placed back to back starting at x. Their count comes from viewWidth
            // alone, so a nonzero x pushes the last copies past the view.
            graphics.drawString(text, x + j * textWidth, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    // 画一个列表项
    public final void paintXY(MenuItem entry, Graphics g, int x, int y, boolean focused, int strip, int right, byte kind) {

        // entry.font must be non-null: its width is measured below without a check, even though
        // setFont is guarded.
        if (PageCache.getInstance().getCurrent() == null) {
            // Without a current page nothing is drawn.
            return;
        }
        int left = 0;
        int scroll = 0;
        // A focused item takes the shared runner offset as its scroll; unfocused items always use
        // 0. The focus colour depends on the skin: focusTextColor for skin 0, a fixed colour for
        // skin 2, and linkColor otherwise.
        if (focused) {
            if (runEnabled) {
                runUpdate();
            }

            if (AppConfig.skinIndex == 0) {
                g.setColor(AppConfig.focusTextColor);
            } else if (AppConfig.skinIndex == 2) {
                g.setColor(0x005089DA);
            } else {
                g.setColor(AppConfig.linkColor);
            }
            // With an icon, focus shifts the icon and the title 4 px right together.
            if (entry.icon != null)
                left = 4;
            scroll = runOffset;
        } else {
            if (AppConfig.skinIndex == 2) {
                g.setColor(0x008F8F8F);
            } else {
                g.setColor(AppConfig.pageTextColor);
            }
        }
        int imgWidth = 0;
        if (entry.icon != null) {
            imgWidth = entry.icon.getWidth();
            // The icon is centred vertically in the entry's height and placed at x + 10 + left +
            // weight.
            int imgOffset = (entry.height - entry.icon.getHeight()) / 2;


            g.drawImage(entry.icon, x + 10 + left + entry.weight, y + imgOffset, Graphics.LEFT | Graphics.TOP);
        }

        if (entry.font != null) {
            g.setFont(entry.font);
        }
        // Footers "Y" and "N" reserve the skinBackground image's width plus 1. Any other footer
        // reserves the width of a fixed three-character sample, whatever its own length.
        int footerWidth = 0;
        if (entry.footer != null && !entry.footer.equals("")) {
            if (entry.footer.equals("Y") || entry.footer.equals("N")) {
                footerWidth = SkinCache.skinBackground.getWidth() + 1;
            } else {
                footerWidth = entry.font.stringWidth("我爱你");
            }
        }
        // width is the title's x: after the icon, a 10 px margin, the focus shift, weight and a 6
        // px gap. With x 0, a 24 px icon, focus and weight 0, the title starts at 44.
        int width = (x + imgWidth + 10 + left + entry.weight + 6);
        // The available title width is right - 17 - width - footerWidth. A longer title is clipped
        // to that area and shifted by the scroll offset.
        if ((right - 17 - width - footerWidth) < entry.font.stringWidth(entry.titleText)) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            int titleHeight = entry.font.getHeight();
            int titleY = 0;
            if (entry.summary != null && !entry.summary.equals("")) {
                // With a summary, title and summary are centred as a two-line block, moved up 1 px
                // for this height check. Without one, the single title line is centred.
                titleY = y + (entry.height - 2 * entry.font.getHeight() - AppConfig.lineSpacing) / 2 - 1;
            } else {
                titleY = y + (entry.height - entry.font.getHeight() - AppConfig.lineSpacing) / 2;
            }
            // titleHeight shrinks to the space left between the title's top and the clip's bottom. When
            // the title starts at or below the clip's bottom, it is not drawn.
            if (titleY + 2 * entry.font.getHeight() + AppConfig.lineSpacing > cy + ch) {
                titleHeight = (cy + ch) - titleY;
            }
            if (titleHeight > 0) {
                g.setClip(width, y, right - 17 - width - footerWidth, entry.height);
                // titleY is recomputed without that 1 px, so the drawn title sits 1 px lower than
                // the one measured above.
                titleY = y + (entry.height - 2 * entry.font.getHeight() - AppConfig.lineSpacing) / 2;
                if (entry.summary == null || entry.summary.equals("")) {
                    titleY = y + (entry.height - entry.font.getHeight() - AppConfig.lineSpacing) / 2;
                }
                // Only an overflowing title is shifted by the scroll offset. A title that fits is
                // drawn at width and ignores the runner.
                g.drawString(entry.titleText, width + scroll, titleY, Graphics.LEFT | Graphics.TOP);
                g.setClip(cx, cy, cw, ch);
            }
        } else {

            int titleY = y + (entry.height - 2 * entry.font.getHeight() - AppConfig.lineSpacing) / 2;
            if (entry.summary == null || entry.summary.equals("")) {
                titleY = y + (entry.height - entry.font.getHeight() - AppConfig.lineSpacing) / 2;
            }

            g.drawString(entry.titleText, width, titleY, Graphics.LEFT | Graphics.TOP);
        }

        if (entry.summary != null && !entry.summary.equals("")) {
            // In share mode with the reader active, the second line shows timestamp / 1024 with
            // integer division, so 1500 gives "1KB", instead of the summary.
            if (MkBookApp.controller.isReaderActive() && MkBookApp.controller.getBookReader().shareMode) {
                g.drawString((entry.timestamp / 1024L) + "KB", width, y + AppConfig.c_xiao + AppConfig.lineSpacing, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(entry.summary, width, y + AppConfig.c_xiao + AppConfig.lineSpacing, Graphics.LEFT | Graphics.TOP);
            }
        }

        // The divider goes below the two text lines, at 8 - strip. It moves right by toolBarHeight
        // when the view is rotated outside full-screen mode.
        if (entry.visible) {
            int dividerX = 8 - strip;
            if (AppConfig.rotation != 0 && AppConfig.fullScreenMode == 0){
                dividerX = dividerX + AppConfig.toolBarHeight;
            }
            g.drawImage(SkinCache.dividerImage,dividerX, y + 2 * AppConfig.c_xiao + 2 * AppConfig.lineSpacing, Graphics.LEFT | Graphics.TOP);
        }
        // In select mode, entries whose align is not 15 show a selected or unselected label image
        // at the right edge. Align 15 falls back to the footer rules used outside select mode.
        if (MkBookApp.controller.getBookReader() != null && MkBookApp.controller.getBookReader().selectMode) {
            if (entry.align != 15) {
                if (entry.selected) {
                    g.drawImage(SkinCache.selectedLabelImage, right - 17, y + (entry.height - SkinCache.selectedLabelImage.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawImage(SkinCache.labelImage, right - 17, y + (entry.height - SkinCache.labelImage.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
                }
            } else if (entry.footer != null && !entry.footer.equals("")) {
                if (entry.align == 12 || entry.align == 13 || entry.align == 14) {
                    if (entry.footer.equals("Y")) {
                        g.drawImage(SkinCache.skinBackground, right - 17, y + (entry.height - SkinCache.skinBackground.getHeight()) / 2,
                                Graphics.TOP | Graphics.RIGHT);
                    }
                } else {
                    g.drawString(entry.footer, right - 17, y,
                            Graphics.TOP | Graphics.RIGHT);
                }
            }

        } else {
            if (entry.footer != null && !entry.footer.equals("")) {
                // For align 12 to 14 the footer is an image shown only for "Y"; "N" shows nothing
                // but still reserves its width. Other aligns draw the footer as text.
                if (entry.align == 12 || entry.align == 13 || entry.align == 14) {
                    if (entry.footer.equals("Y")) {
                        g.drawImage(SkinCache.skinBackground, right - 17, y + (entry.height - SkinCache.skinBackground.getHeight()) / 2,
                                Graphics.TOP | Graphics.RIGHT);
                    }
                } else {
                    g.drawString(entry.footer, right - 17, y,
                            Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        // Puts back the shared font after an entry font was set, so later drawing is not left in
        // the entry's font.
        if (entry.font != null) {
            g.setFont(AppConfig.currentFont);
        }


        // The frame spans viewWidth from the divider's x and shifts the same way when rotated.
        if (focused) {
            int stripWidth = 0;
            if (AppConfig.fullScreenMode == 0 && AppConfig.rotation !=0 ){
                stripWidth  = AppConfig.toolBarHeight;
            }
            drawFrame(g, 8 - strip + stripWidth, y, AppConfig.viewWidth, entry.height, kind);
        }

    }


    // 画选中项的边框
    private void drawFrame(Graphics g, int x, int y, int w, int h, byte kind) {
        // The frame reaches 6 px past each side and 10 px above and below, with 16 px corner
        // tiles. Edges take one tile more than fit. With w 240, frameWidth is 252, leaving 220 px
        // between corners, and 220 / 16 + 1 gives 14 tiles; the clip trims the extra 4 px.
        int frameWidth = w + 12;
        int frameHeight = h + 20;
        int frameX = x - 6;
        int frameY = y - 10;
        int tilesAcross = (frameWidth - 32) / 16 + 1;
        int tilesDown = (frameHeight - 32) / 16 + 1;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // Each part gets its own clip so that edge tiles repeated past their run do not paint over
        // the corners.
        g.setClip(frameX, frameY, frameWidth, frameHeight);
        g.drawImage(SkinCache.luImage, frameX, frameY, Graphics.LEFT | Graphics.TOP);
        g.drawImage(SkinCache.ruImage, frameX + frameWidth - 16, frameY, Graphics.LEFT | Graphics.TOP);
        g.drawImage(SkinCache.ldImage, frameX, frameY + frameHeight - 16, Graphics.LEFT | Graphics.TOP);
        g.drawImage(SkinCache.rdImage, frameX + frameWidth - 16, frameY + frameHeight - 16, Graphics.LEFT | Graphics.TOP);


        g.setClip(frameX + 16, frameY, frameWidth - 32, frameHeight);
        for (int i = 0; i < tilesAcross; i++) {
            g.drawImage(SkinCache.upImage, frameX + 16 + (i << 4), frameY, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(frameX, frameY + 16, 16, frameHeight - 32);
        for (int i = 0; i < tilesDown; i++) {
            g.drawImage(SkinCache.leftImage, frameX, frameY + 16 + (i << 4), Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(frameX + 16, frameY + frameHeight - 16, frameWidth - 32, frameHeight);
        for (int i = 0; i < tilesAcross; i++) {
            g.drawImage(SkinCache.downImage, frameX + 16 + (i << 4), frameY + frameHeight - 16, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(frameX + frameWidth - 16, frameY + 16, 16, frameHeight - 32);
        for (int i = 0; i < tilesDown; i++) {
            g.drawImage(SkinCache.rightImage, frameX + frameWidth - 16, frameY + 16 + (i << 4), Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(cx, cy, cw, ch);

        // 画阅读方式图标
        switch (kind) {
            case 0:
                g.drawImage(SkinCache.ggbookImage, x + w / 2 + 2, y + h - 16 - 2, Graphics.LEFT | Graphics.TOP);
                g.drawImage(SkinCache.txtImage, x + w / 2, y + h - 16, Graphics.LEFT | Graphics.TOP);
                g.drawImage(SkinCache.umdImage, x + w / 2 - 2, y + h - 16 + 2, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                g.drawImage(SkinCache.txtImage, x + w / 2, y + h - 16, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                g.drawImage(SkinCache.umdImage, x + w / 2, y + h - 16, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                g.drawImage(SkinCache.ggbookImage, x + w / 2, y + h - 16, Graphics.LEFT | Graphics.TOP);
                break;
        }

    }

    public static String formatFixedPoint(int value, int precision) {

        // Pads to at least four digits and puts a point before the last two: 5 becomes "0005" and
        // then "00.05", 1234 becomes "12.34", and 98765 becomes "987.65". The result always has
        // exactly two decimals.
        String s = Integer.toString(value);
        if (value < 10) {
            s = "000" + s;
        } else if (value < 100) {
            s = "00" + s;
        } else if (value < 1000) {
            s = "0" + s;
        }

        String decPart = s.substring(s.length() - 2);
        String intPart = s.substring(0, s.length() - 2);

        return intPart + "." + decPart;
    }
}
