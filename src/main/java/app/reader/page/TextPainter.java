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

    private static TextPainter instance;

    // ---- Runner state ----
    private int runIndex;
    /**
     * The width in pixels by which the title overflows its box. runIndex stays within about
     * -runLimit to 0.
     */
    private int runLimit;
    /**
     * True while the title moves left (runIndex decreasing). runRunning is true while it moves
     * back to 0.
     */
    private boolean runPause;
    private boolean runRunning;
    private boolean runEnabled;

    TextPainter() {
    }

    public static TextPainter getInstance() {
        if (instance == null) {
            instance = new TextPainter();
        }
        return instance;
    }

    /**
     * p holds the [start, end) offsets of each wrapped line of s.text. A non-null tframe selects
     * lines tframe[2] through tframe[3] inclusive. The first lineCount lines are indented by
     * pageSize. Continuation lines start at x 8, one row every fontHeight + lineSpacing pixels. Anchor
     * 20 is TOP | LEFT. When lineCount exceeds p.length, nothing is drawn.
     */
    public static void paintXY(TextNode s, int xe, int ye, int[][] p, Graphics g, int[] tframe){
        int st=0;
        int endL=0;
        if (null!=p){
            endL=p.length;
        }
        if (tframe!=null){
            st=tframe[2];
            endL=tframe[3]+1;
        }
        g.setColor(AppConfig.pageTextColor);
        if (p==null){
            g.drawString(s.text, xe + ((s.lineCount > 0) ? s.pageSize : 0), ye, 20);
            return;
        } else if (s.lineCount==0){
            g.drawString(s.text.substring(p[st][0], p[st][1]), xe, ye, 20);
            for (int i = st + 1, j = 1; i < endL; i++, j++)
                g.drawString(s.text.substring(p[i][0], p[i][1]), 8, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            return;
        } else if (s.lineCount<=p.length){

            if (st < s.lineCount)
                g.drawString(s.text.substring(p[st][0], p[st][1]), xe + s.pageSize, ye, 20);
            else
                g.drawString(s.text.substring(p[st][0], p[st][1]), xe, ye, 20);

            for (int i = st + 1, j = 1; i < endL; i++, j++)

                if (i < s.lineCount)
                    g.drawString(s.text.substring(p[i][0], p[i][1]), 8 + s.pageSize, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
                else
                    g.drawString(s.text.substring(p[i][0], p[i][1]), 8, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
        }
    }

    /**
     * tframe takes precedence over mode: only line tframe[2] is drawn, at y + fc. A nonzero mode
     * draws lines st to endL from row 0 at y = fc. Otherwise line st sits at (x, y) and the rest
     * follow from row 1 at x 8.
     */
    public final void paintChar(int x, int y, int mode, char[][] str, int st, int endL, Graphics g, int[] tframe, int fc) {
        if (str == null)
            return;
        g.setColor(AppConfig.pageTextColor);
        if (tframe != null) {
            g.drawChars(str[tframe[2]], 0, str[tframe[2]].length, x, y + fc, 20);
            return;
        }
        if (mode != 0) {
            paintCharXY(8, fc, str, 0, st, endL, g);
            return;
        }
        g.drawChars(str[st], 0, str[st].length, x, y, 20);
        if (endL != st) {
            paintCharXY(8, y, str, 1, st + 1, endL, g);
        }
    }

    // 从 st 行画到 endL 行，st > endL 时绕回数组开头继续画
    private static void paintCharXY(int xe, int ye, char[][] p, int firstLine, int st, int endL, Graphics g) {
        // Ring-buffer case: draws lines st to the end of the array, then lines 0 to endL. With 10
        // slots, st 8 and endL 1, the rows are 8, 9, 0, 1. A null slot in the first pass ends
        // drawing before the wrapped part.
        if (st > endL) {
            for (int i = st, j = firstLine; i < p.length; i++, j++) {
                if (p[i] == null)
                    return;
                g.drawChars(p[i], 0, p[i].length, xe, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
            for (int i = 0, j = firstLine + (p.length - st); i <= endL; i++, j++) {
                g.drawChars(p[i], 0, p[i].length, xe, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
        } else {
            for (int i = st, j = firstLine; i <= endL; i++, j++) {
                if (p[i] == null)
                    return;
                g.drawChars(p[i], 0, p[i].length, xe, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
        }
    }

    /**
     * Returns true only when s is wider than width. runLimit then holds the hidden width, for
     * example 130 - 100 = 30 px. The cycle always restarts at offset 0 in the leftward phase. When
     * the text fits, runEnabled keeps its previous value, but runLimit 0 keeps the offset at 0.
     */
    public final boolean runInit(String s, int width, Font f) {
        runIndex = 0;
        runLimit = 0;
        boolean result = false;
        int stringWidth = 0;
        if ((stringWidth = f.stringWidth(s)) > width) {
            result = true;
            runLimit = stringWidth - width;
            runEnabled = true;
        } else {
            result = false;
        }
        runPause = true;
        runRunning = false;
        return result;
    }

    public final void runClear() {
        runIndex = 0;
        runLimit = 0;
        runPause = false;
        runRunning = false;
        runEnabled = false;
    }

    /**
     * Each call moves the title 2 px. While runPause is set, runIndex walks from 0 down to
     * -runLimit. Then runRunning walks it back up to 0, and the cycle repeats. With runLimit 30
     * that is 15 steps out and 15 back; an odd runLimit such as 31 overshoots to -32. With
     * runLimit 0 the flags flip on each call but runIndex stays 0.
     */
    private void runUpdate() {
        if (runPause) {
            if (runIndex > -runLimit) {
                runIndex -= 2;
            } else {
                runPause = false;
                runRunning = true;
            }
        }

        if (runRunning) {
            if (runIndex < 0) {
                runIndex += 2;
            } else {
                runPause = true;
                runRunning = false;
            }
        }
    }

    public static void paintXY(LinkedText s, int xe, int ye, int[][] p, boolean fouse, Graphics g) {
        // Unfocused links take their colour from the checked state. Focused ones get a highlight 1
        // px to the left and 2 px wider than each line, and the text is then drawn in focusTextColor.
        if (!fouse)
            if (!s.checked)
                g.setColor(AppConfig.linkColor);
            else
                g.setColor(AppConfig.visitedLinkColor);
        if (p == null) {
            if (fouse) {
                g.setColor(AppConfig.focusFillColor);
                g.fillRect(xe - 1 + ((s.lineCount > 0) ? s.pageSize : 0), ye, AppConfig.currentFont.stringWidth(s.text) + 2, AppConfig.currentFontHeight);
                g.setColor(AppConfig.focusTextColor);
            }
            g.drawString(s.text, xe + ((s.lineCount > 0) ? s.pageSize : 0), ye, 20);
            return;
        }
        if (fouse) {
            g.setColor(AppConfig.focusFillColor);
            if (s.lineCount > 0)
                g.fillRect(xe - 1 + s.pageSize, ye, AppConfig.currentFont.stringWidth(s.text.substring(p[0][0], p[0][1])) + 2, AppConfig.currentFontHeight);
            else
                g.fillRect(xe - 1, ye, AppConfig.currentFont.stringWidth(s.text.substring(p[0][0], p[0][1])) + 2, AppConfig.currentFontHeight);

            g.setColor(AppConfig.focusTextColor);
        }
        // Uses the same line layout as the TextNode version: lines below lineCount are indented by
        // pageSize, and later lines start at x 8.
        if (s.lineCount == 0) {
            g.drawString(s.text.substring(p[0][0], p[0][1]), xe, ye, 20);
            for (int i = 1, j = 1; i < p.length; i++, j++) {
                if (fouse) {
                    g.setColor(AppConfig.focusFillColor);
                    g.fillRect(7, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), AppConfig.currentFont.stringWidth(s.text.substring(p[i][0],
                            p[i][1])) + 2, AppConfig.currentFontHeight);
                    g.setColor(AppConfig.focusTextColor);
                }

                g.drawString(s.text.substring(p[i][0], p[i][1]), 8, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
            return;
        } else if (s.lineCount <= p.length) {
            g.drawString(s.text.substring(p[0][0], p[0][1]), xe + s.pageSize, ye, 20);
            for (int i = 1, j = 1; i < s.lineCount; i++, j++) {
                if (fouse) {
                    g.setColor(AppConfig.focusFillColor);
                    g.fillRect(7 + s.pageSize, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), AppConfig.currentFont.stringWidth
                            (s.text.substring(p[i][0], p[i][1])) + 2, AppConfig.currentFontHeight);
                    g.setColor(AppConfig.focusTextColor);
                }
                g.drawString(s.text.substring(p[i][0], p[i][1]), 8 + s.pageSize, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
            for (int i = s.lineCount, j = s.lineCount; i < p.length; i++, j++) {
                if (fouse) {
                    g.setColor(AppConfig.focusFillColor);
                    g.fillRect(7, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), AppConfig.currentFont.stringWidth(s.text.substring(p[i][0],
                            p[i][1])) + 2, AppConfig.currentFontHeight);
                    g.setColor(AppConfig.focusTextColor);
                }
                g.drawString(s.text.substring(p[i][0], p[i][1]), 8, ye + j * (AppConfig.currentFontHeight + AppConfig.lineSpacing), 20);
            }
        }
    }

    // 绘制滚动标题
    public final void paintTitleUpdate(boolean t, LinkedText s, int xe, int ye, int line, Graphics g) {
        if (t) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // setClip replaces the caller's clip, so the clip is saved first and restored after
            // drawing. The text is cut to line pixels of width, and each paint advances the scroll
            // by one step.
            g.setClip(xe, ye, line, AppConfig.currentFontHeight);
            runUpdate();
            g.setColor(AppConfig.focusFillColor);
            g.fillRect(xe - 1, ye, AppConfig.currentFont.stringWidth(s.text) + 2, AppConfig.currentFontHeight);
            g.setColor(AppConfig.focusTextColor);
            g.drawString(s.text, xe + runIndex, ye, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            g.setColor(AppConfig.linkColor);
            g.drawString(s.text, xe, ye, 20);
        }
    }

    // 绘制图片，无图时画灰色占位块，获得焦点时加边框
    public static void drawCoverImage(boolean focused, ImageEntry image, int ix, int iy, Graphics g) {

        // Without an icon, a placeholder block is drawn only when imageMode is 0; otherwise nothing
        // appears.
        if (image.icon == null) {
            if (AppConfig.imageMode == 0) {
                g.setColor(12434877);
                g.fillRect(ix, iy, image.width, image.height);
            }
        } else {
            if (!focused) {
                g.drawImage(image.icon, ix, iy, 20);
            } else {
                g.drawImage(image.icon, ix, iy, 20);
                g.setColor(AppConfig.focusFillColor);
                // drawRect covers width + 1 by height + 1 pixels, so the border runs one pixel
                // past the icon's right and bottom edges.
                g.drawRect(ix, iy, image.icon.getWidth(), image.icon.getHeight());
            }
        }
    }

    /**
     * 绘制输入框
     */
    public final void paintInput(LinkItem l, int unitLeft, int unitDes, boolean ia, Graphics graphics, boolean focused, boolean f, boolean ib) {

        // Shifts the box down by half the line spacing.
        unitDes = unitDes + (AppConfig.lineSpacing / 2);
        int labelHighlight = 0;
        int labelOffset = 0;

        // The reserved label width is always the width of "GG号" plus 12 px, not the width of the
        // actual label. The box then starts at that x.
        if (l.hint != null) {
            labelOffset = -AppConfig.currentFont.stringWidth("GG号") - 12;
            if (labelHighlight != 0) {
                graphics.setColor(AppConfig.labelHighlightColor);
            } else {
                graphics.setColor(0x00FFFFFF);
            }
            graphics.drawString(l.hint, unitLeft, unitDes, Graphics.LEFT | Graphics.TOP);
            // 输入框画在标签之后
            unitLeft = -labelOffset;
        }

        int textMaxHeight = AppConfig.currentFontHeight;
        int allowedHeight = l.height;
        int allowedWidth = l.width + labelOffset;
        int n = 0;
        int j = 0;
        int h = 0;
        Image array[] = {SkinCache.inputLeftUpImage, SkinCache.inputLeftDownImage,
                SkinCache.inputCenterUpImage, SkinCache.inputRightUpImage,
                SkinCache.inputRightDownImage, SkinCache.inputCenterDownImage,
                SkinCache.inputCenterImage, SkinCache.inputLeftCenterImage,
                SkinCache.inputRightCenterImage};
        // cropWidth is the corner tile's height. n counts tile rows: top and bottom, plus enough
        // middle rows to cover the text height plus 4 px of padding, rounded up. With fontHeight
        // 16, an 8 px corner and a 4 px middle tile: (20 - 16) / 4 + 2 = 3 rows, and the box is 20
        // high. With a 12 px corner, 20 < 24, so n is 2 and the box is 24 high.
        int cropWidth = array[0].getHeight();
        int centerHeight = array[6].getHeight();
        int currentWidth = array[2].getWidth();
        int currentHeight2;
        if (textMaxHeight + 4 < (cropWidth * 2)) {
            n = 2;
            currentHeight2 = cropWidth * 2;
        } else {
            n = ((textMaxHeight + 4) - (cropWidth * 2)) / centerHeight + 2;
            if (((textMaxHeight + 4) - (cropWidth * 2)) % centerHeight != 0)//处理余数
                n++;
            currentHeight2 = textMaxHeight + 4;
        }

        if (currentHeight2 > allowedHeight) {
            h = unitDes - (currentHeight2 - allowedHeight) / 2;
        } else {
            h = unitDes + (allowedHeight - currentHeight2) / 2;
        }

        // Cuts the width down to whole tiles: 100 px with 8 px tiles drops 4 px and gives 12
        // columns. Anchor 3 is HCENTER | VCENTER, so every x here is a tile centre, hence the
        // half-tile offset.
        int yuwidth = allowedWidth % currentWidth;
        allowedWidth = allowedWidth - yuwidth;
        j = allowedWidth / currentWidth;
        // Centres of the bottom and top tile rows, placed symmetrically around the middle of the
        // box.
        int unitDraw = h + (currentHeight2 + (n - 2) * centerHeight + cropWidth) / 2 - 1;
        int topRow = h + (currentHeight2 - (n - 2) * centerHeight - cropWidth) / 2;

        graphics.drawImage(array[0], unitLeft + currentWidth / 2, topRow, 3);
        graphics.drawImage(array[1], unitLeft + currentWidth / 2, unitDraw, 3);

        for (int f1 = 1; f1 < j - 1; f1++) {
            graphics.drawImage(array[2], unitLeft + currentWidth / 2 + currentWidth * f1, topRow, 3);
        }

        graphics.drawImage(array[3], unitLeft + currentWidth / 2 + currentWidth * (j - 1), topRow, 3);
        graphics.drawImage(array[4], unitLeft + currentWidth / 2 + currentWidth * (j - 1), unitDraw, 3);

        for (int i2 = 1; i2 < j - 1; i2++) {
            graphics.drawImage(array[5], unitLeft + currentWidth / 2 + currentWidth * i2, unitDraw, 3);
        }
        if (n > 2) {

            // The left and right edge tiles are drawn after the centre tile in column 0, so the
            // edge ends up on top.
            for (int i3 = 0; i3 < n - 2; i3++) {
                for (int j2 = 0; j2 < j - 1; j2++) {
                    graphics.drawImage(array[6], unitLeft + currentWidth / 2 + currentWidth * j2, h + currentHeight2 / 2 - (n - 3) * centerHeight / 2 + centerHeight * i3, 3);
                    graphics.drawImage(array[7], unitLeft + currentWidth / 2, h + currentHeight2 / 2 - (n - 3) * centerHeight / 2 + centerHeight * i3, 3);
                    graphics.drawImage(array[8], unitLeft + currentWidth / 2 + currentWidth * (j - 1), h + currentHeight2 / 2 - (n - 3) * centerHeight / 2 + centerHeight * i3, 3);
                }
            }
        }
        //绘制输入的文字
        String ts = l.url;
        String inputText = "";
        StringBuffer inputPass = new StringBuffer("");
        if (ts != null) {
            graphics.setColor(0x00000000);
            int end = 0;
            // Finds the first character at which the prefix reaches the box width less 18 px. kind
            // 3 keeps that character; other kinds stop one earlier. Text that never reaches the
            // limit is kept whole, and empty text stays empty.
            for (int i1 = 0; i1 < ts.length(); i1++) {
                if (AppConfig.currentFont.stringWidth(ts.substring(0, i1)) < l.width + labelOffset - 18) {
                    end = ts.length();
                } else {
                    if (l.kind == 3) {
                        end = i1;
                    } else {
                        end = i1 - 1;
                    }
                    break;
                }
            }
            inputText = ts.substring(0, end);
            // The masked form has one '*' for every character of the whole text, not just the
            // truncated part.
            if (l.kind == 2) {
                if (ts != null && !ts.equals("")) {
                    for (int ii = 0; ii < ts.length(); ii++) {
                        inputPass.append("*");
                    }
                }
                graphics.drawString(inputPass.toString(), unitLeft + 5, (l.height - AppConfig.currentFontHeight) / 2 + unitDes, Graphics.LEFT | Graphics.TOP);

            } else {
                graphics.drawString(inputText, unitLeft + 5, (l.height - AppConfig.currentFontHeight) / 2 + unitDes, Graphics.LEFT | Graphics.TOP);
                // Pending text is drawn after the visible text on a blue box one "G" wide plus 6
                // px. This happens only while the visible text is narrower than the box.
                if (l.name != null && AppConfig.currentFont.stringWidth(inputText) < l.width + labelOffset) {
                    graphics.setColor(0x000000ff);
                    graphics.fillRect(unitLeft + 5 + AppConfig.currentFont.stringWidth(inputText)
                                    - (3),
                            (l.height - AppConfig.currentFontHeight) / 2 + unitDes, 6 + AppConfig.currentFont.stringWidth("G"), AppConfig.currentFontHeight);
                    graphics.setColor(0x00FFFFFF);
                    graphics.drawString(l.name, unitLeft + 5 + AppConfig.currentFont.stringWidth(inputText),
                            (l.height - AppConfig.currentFontHeight) / 2 + unitDes, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        //绘制光标
        if (ia && focused && l.name == null) {
            int textWidth = 0;
            if (l.kind != 2) {
                textWidth = AppConfig.currentFont.stringWidth(inputText);
            } else {
                textWidth = AppConfig.currentFont.stringWidth(inputPass.toString());
            }
            graphics.setColor(0);
            graphics.drawLine(unitLeft + 5 + textWidth + 1,
                    (l.height - AppConfig.currentFontHeight) / 2 + unitDes + 1, unitLeft + 5 + textWidth
                    + 1,
                    (l.height - AppConfig.currentFontHeight) / 2 + unitDes + AppConfig.currentFontHeight - 4 + 1);
        }

        //画百分比符号
        if (l.kind == 6) {
            graphics.drawString("%", unitLeft + 5
                            + AppConfig.currentFont.stringWidth(inputText) + 1 + 2,
                    (l.height - AppConfig.currentFontHeight) / 2 + unitDes + 1, Graphics.LEFT | Graphics.TOP);
        }

    }

    // 绘制下拉菜单
    public final void paintList(Graphics graphics, SelectItem m, int f, int unitDes, int unitLeft) {
        // Here unitDes is the x origin and unitLeft the y origin. Rows are fontHeight + lineSpacing
        // apart, with a 4 px inset.
        int i = 0;
        for (i = 0; i < m.choices.length; i++) {
            int x = unitDes + 4;
            int y = unitLeft + i * (AppConfig.currentFontHeight + AppConfig.lineSpacing) + 4;
            if (m.selectedIndex == i) {
                paintListXY(graphics, m.choices[i][0], x, y, true, f, i);
            } else {
                paintListXY(graphics, m.choices[i][0], x, y, false, f, i);
            }
        }
    }

    /**
     * Both arrows are centred using arrow1's height, so the two images are expected to be the same
     * height. Row f gets the highlight.
     */
    private static void paintListXY(Graphics graphics, String text, int unitDes, int unitLeft, boolean ia, int f, int i) {
        if (ia) {
            graphics.drawImage(SkinCache.arrow1, unitDes, unitLeft + (AppConfig.currentFontHeight - SkinCache.arrow1.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(SkinCache.arrow2, unitDes, unitLeft + (AppConfig.currentFontHeight - SkinCache.arrow1.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }

        if (f != i) {
            graphics.setColor(AppConfig.pageTextColor);
            graphics.drawString(text, unitDes + SkinCache.arrow1.getWidth() + 6, unitLeft, Graphics.LEFT | Graphics.TOP);
        } else {
            //高亮显示文字
            graphics.setColor(AppConfig.focusFillColor);
            graphics.fillRect(unitDes + SkinCache.arrow1.getWidth() + 6, unitLeft, AppConfig.currentFont.stringWidth(text), AppConfig.currentFontHeight);
            graphics.setColor(AppConfig.focusTextColor);
            graphics.drawString(text, unitDes + SkinCache.arrow1.getWidth() + 6, unitLeft, Graphics.LEFT | Graphics.TOP);
        }
    }

    // 画一个背景
    public static void drawBarBackground(Graphics g, int x, int y, int w, int h, int dy, int flag, boolean Recent) {

        if (PageCache.getInstance().getCurrent() != null && PageCache.getInstance().getCurrent().getLevel() == 5) {
            int td = 0;
            if (PageCache.getInstance().getCurrent().getLevel() == 5) {
                String text = "";

                MenuNode pml = PageCache.getInstance().getCurrent();
                if (pml.getUrl().indexOf("?id=") != -1) {
                    // The number after "?id=" picks the heading; any other value leaves it empty.
                    // Integer.parseInt throws NumberFormatException if anything non-numeric
                    // follows.
                    switch (Integer.parseInt(pml.getUrl().substring(pml.getUrl().indexOf("?id=") + 4))) {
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
                    // Rebuilds the divider entry's icon with the heading and records its y. td
                    // stays 0 when no divider is found.
                    for (int i = 0; i < pml.getTags().size(); i++) {
                        Item it = (((Item) pml.getTags().elementAt(i)));
                        if (it.type == 3) {
                            ImageEntry iframe = ((ImageEntry) it);
                            if (iframe.url.equals("分隔条")) {
                                iframe.icon = SkinCache.getTitleBar(text, false);
                                td = iframe.y;
                            }
                        }
                    }
                }
            }

            int barColor = 0;
            int color = 0;
            // Styles other than 0, 1 and 2 leave both colours at 0, which is black.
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

            // Recent draws only a 4 px strip. Otherwise the page colour fills the area, and the
            // bar colour covers it from the top down to the divider's y minus scrollTop.
            if (Recent) {
                g.setColor(barColor);
                g.fillRect(x - dy, y - flag, w, 4);
            } else {
                g.setColor(color);
                g.fillRect(x - dy, y - flag, w, h);
                g.setColor(barColor);
                g.fillRect(x - dy, y - flag, w, td - PageCache.getInstance().getCurrent().scrollTop);
            }
        } else {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            g.setColor(AppConfig.backgroundColor);
            g.fillRect(x - dy, y - flag, w, h);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }


    // 横向平铺绘制文字
    public static void drawTiledText(Graphics graphics, int minWidth, int maxWidth, String text) {
        int j = 0;
        graphics.setColor(AppConfig.pageTextColor);
        int textWidth = AppConfig.currentFont.stringWidth(text);
        // minWidth is the x origin and maxWidth the y. The loop draws as many whole copies as fit
        // in touchY; with touchY 240 and a 50 px text, that is 4 copies. text must not be empty,
        // because a zero width makes the division throw ArithmeticException.
        int times = AppConfig.viewWidth / textWidth;
        for (j = 0; j < times; j++) {
            graphics.drawString(text, minWidth + j * textWidth, maxWidth, Graphics.LEFT | Graphics.TOP);
        }
    }

    // 画一个列表项
    public final void paintXY(MenuItem s, Graphics g, int ix, int iy, boolean ia, int dx, int right, byte kind) {

        // s.font must be non-null: its width is measured below without a check, even though
        // setFont is guarded.
        if (PageCache.getInstance().getCurrent() == null) {
            return;
        }
        int left = 0;
        int scroll = 0;
        // Only the selected item scrolls its title and nudges its icon 4 px to the right.
        if (ia) {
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
            if (s.icon != null)
                left = 4;
            scroll = runIndex;
        } else {
            if (AppConfig.skinIndex == 2) {
                g.setColor(0x008F8F8F);
            } else {
                g.setColor(AppConfig.pageTextColor);
            }
        }
        int imgWidth = 0;
        if (s.icon != null) {
            imgWidth = s.icon.getWidth();
            int imgOffset = (s.height - s.icon.getHeight()) / 2;


            g.drawImage(s.icon, ix + 10 + left + s.weight, iy + imgOffset, Graphics.LEFT | Graphics.TOP);
        }

        if (s.font != null) {
            g.setFont(s.font);
        }
        int IconWidth = 0;
        // "Y" and "N" footers reserve the check image's width plus 1. Any other footer reserves
        // the width of a fixed three-character sample.
        if (s.footer != null && !s.footer.equals("")) {
            if (s.footer.equals("Y") || s.footer.equals("N")) {
                IconWidth = SkinCache.skinBackground.getWidth() + 1;
            } else {
                IconWidth = s.font.stringWidth("我爱你");
            }
        }
        int width = (ix + imgWidth + 10 + left + s.weight + 6);
        // The available title width is right - 17 - width - IconWidth. A longer title is clipped
        // to that area and shifted by the scroll offset.
        if ((right - 17 - width - IconWidth) < s.font.stringWidth(s.titleText)) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            int isdraw = s.font.getHeight();
            int draww = 0;
            // With a summary, the title and summary form a two-line block centred in the item
            // height; otherwise the title alone is centred.
            if (s.summary != null && !s.summary.equals("")) {
                draww = iy + (s.height - 2 * s.font.getHeight() - AppConfig.lineSpacing) / 2 - 1;
            } else {
                draww = iy + (s.height - s.font.getHeight() - AppConfig.lineSpacing) / 2;
            }
            // isdraw shrinks to the space left between the title's top and the clip's bottom. When
            // the title starts at or below the clip's bottom, it is not drawn.
            if (draww + 2 * s.font.getHeight() + AppConfig.lineSpacing > cy + ch) {
                isdraw = (cy + ch) - draww;
            }
            if (isdraw > 0) {
                g.setClip(width, iy, right - 17 - width - IconWidth, s.height);
                draww = iy + (s.height - 2 * s.font.getHeight() - AppConfig.lineSpacing) / 2;
                if (s.summary == null || s.summary.equals("")) {
                    draww = iy + (s.height - s.font.getHeight() - AppConfig.lineSpacing) / 2;
                }
                g.drawString(s.titleText, width + scroll, draww, Graphics.LEFT | Graphics.TOP);
                g.setClip(cx, cy, cw, ch);
            }
        } else {

            int draww = iy + (s.height - 2 * s.font.getHeight() - AppConfig.lineSpacing) / 2;
            if (s.summary == null || s.summary.equals("")) {
                draww = iy + (s.height - s.font.getHeight() - AppConfig.lineSpacing) / 2;
            }

            g.drawString(s.titleText, width, draww, Graphics.LEFT | Graphics.TOP);
        }

        if (s.summary != null && !s.summary.equals("")) {
            if (MkBookApp.controller.isReaderActive() && MkBookApp.controller.getBookReader().shareMode) {
                // In the file list with sizes shown, timestamp is printed as whole kilobytes: 1536
                // gives "1KB".
                g.drawString((s.timestamp / 1024L) + "KB", width, iy + AppConfig.c_xiao + AppConfig.lineSpacing, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(s.summary, width, iy + AppConfig.c_xiao + AppConfig.lineSpacing, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (s.visible) {
            int fx = 8 - dx;
            if (AppConfig.rotation != 0 && AppConfig.fullScreenMode == 0){
                fx = fx + AppConfig.toolBarHeight;
            }
            g.drawImage(SkinCache.dividerImage,fx, iy + 2 * AppConfig.c_xiao + 2 * AppConfig.lineSpacing, Graphics.LEFT | Graphics.TOP);
        }
        if (MkBookApp.controller.getBookReader() != null && MkBookApp.controller.getBookReader().selectMode) {
            // In select mode, items with align 15 show their footer instead of a check label. For
            // align 12, 13 and 14, only a "Y" footer draws an image; "N" draws nothing.
            if (s.align != 15) {
                if (s.selected) {
                    g.drawImage(SkinCache.selectedLabelImage, right - 17, iy + (s.height - SkinCache.selectedLabelImage.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawImage(SkinCache.labelImage, right - 17, iy + (s.height - SkinCache.labelImage.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
                }
            } else if (s.footer != null && !s.footer.equals("")) {
                if (s.align == 12 || s.align == 13 || s.align == 14) {
                    if (s.footer.equals("Y")) {
                        g.drawImage(SkinCache.skinBackground, right - 17, iy + (s.height - SkinCache.skinBackground.getHeight()) / 2,
                                Graphics.TOP | Graphics.RIGHT);
                    }
                } else {
                    g.drawString(s.footer, right - 17, iy,
                            Graphics.TOP | Graphics.RIGHT);
                }
            }

        } else {
            if (s.footer != null && !s.footer.equals("")) {
                if (s.align == 12 || s.align == 13 || s.align == 14) {
                    if (s.footer.equals("Y")) {
                        g.drawImage(SkinCache.skinBackground, right - 17, iy + (s.height - SkinCache.skinBackground.getHeight()) / 2,
                                Graphics.TOP | Graphics.RIGHT);
                    }
                } else {
                    g.drawString(s.footer, right - 17, iy,
                            Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        // Restores the shared font so that later items do not inherit this item's font.
        if (s.font != null) {
            g.setFont(AppConfig.currentFont);
        }


        if (ia) {
            int t = 0;
            if (AppConfig.fullScreenMode == 0 && AppConfig.rotation !=0 ){
                t  = AppConfig.toolBarHeight;
            }
            drawFrame(g, 8 - dx + t, iy, AppConfig.viewWidth, s.height, kind);
        }

    }


    // 画选中项的边框
    private void drawFrame(Graphics g, int x, int y, int w, int h, byte kind) {
        // The frame extends 6 px beyond the item on each side and 10 px above and below. Edges are
        // tiled with 16 px images: a 252 px wide frame needs (252 - 32) / 16 + 1 = 14 tiles, and
        // the clip trims the last one.
        int W = w + 12;
        int H = h + 20;
        int X = x - 6;
        int Y = y - 10;
        int ntimw = (W - 32) / 16 + 1;
        int ntimh = (H - 32) / 16 + 1;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        g.setClip(X, Y, W, H);
        g.drawImage(SkinCache.luImage, X, Y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(SkinCache.ruImage, X + W - 16, Y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(SkinCache.ldImage, X, Y + H - 16, Graphics.LEFT | Graphics.TOP);
        g.drawImage(SkinCache.rdImage, X + W - 16, Y + H - 16, Graphics.LEFT | Graphics.TOP);


        // Each edge is clipped to the span between its corners, so its tiles do not paint over the
        // corners.
        g.setClip(X + 16, Y, W - 32, H);
        for (int i = 0; i < ntimw; i++) {
            g.drawImage(SkinCache.upImage, X + 16 + (i << 4), Y, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(X, Y + 16, 16, H - 32);
        for (int i = 0; i < ntimh; i++) {
            g.drawImage(SkinCache.leftImage, X, Y + 16 + (i << 4), Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(X + 16, Y + H - 16, W - 32, H);
        for (int i = 0; i < ntimw; i++) {
            g.drawImage(SkinCache.downImage, X + 16 + (i << 4), Y + H - 16, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(X + W - 16, Y + 16, 16, H - 32);
        for (int i = 0; i < ntimh; i++) {
            g.drawImage(SkinCache.rightImage, X + W - 16, Y + 16 + (i << 4), Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(cx, cy, cw, ch);

        // 画阅读方式图标
        switch (kind) {
            // Kind 0 stacks three format icons offset 2 px diagonally. Kinds other than 0 to 3
            // draw no icon.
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

    /**
     * Pads to at least four digits and treats the last two as the fraction. For example, 7 gives
     * "00.07", 1234 gives "12.34" and 12345 gives "123.45".
     */
    public static String formatFixedPoint(int value, int precision) {
        int integer = value;

        String s = Integer.toString(integer);
        if (integer < 10) {
            s = "000" + s;
        } else if (integer < 100) {
            s = "00" + s;
        } else if (integer < 1000) {
            s = "0" + s;
        }

        String decPart = s.substring(s.length() - 2);
        String intPart = s.substring(0, s.length() - 2);

        return intPart + "." + decPart;
    }
}
