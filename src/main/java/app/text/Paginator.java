package app.text;

import javax.microedition.lcdui.Font;

import app.core.AppConfig;
import app.launch.TextLayout;
import app.model.TextBuffer;
import app.model.TextNode;

/**
 * Breaks text into line ranges {start, end} that fit a page width, walking forward or backward
 * from an offset. There is one shared instance, and setCancelled stops the pass that is running.
 */
public final class Paginator
{
    private static Paginator instance;
    private boolean cancelled;
    /**
     * Forces a line break. The separator itself is never inside a range.
     */
    private char separator = (char) 167;

    public static Paginator getInstance()
    {
        if (instance == null)
        {
            instance = new Paginator();
        }
        return instance;
    }

    /**
     * A set flag makes the running pagination of a layout pass return null and clears the flag;
     * a popup's pagination on another thread does not take it.
     */
    public final void setCancelled(boolean flag)
    {
        cancelled = flag;
    }

    public final void setSeparator(char ch)
    {
        separator = ch;
    }

    /**
     * Splits content from offset onwards into line ranges and appends them to node.ranges.
     */
    public final int[][] paginateForward(String content, int offset, int rowLimit, Font font, int pageWidth, int lineWidth, int maxInLine, TextNode node, TextLayout layout)
    {
        // A lineWidth of 0 means the first line gets the full page width. Otherwise it is
        // the space left on a partly filled first line.
        if (lineWidth == 0)
        {
            lineWidth = pageWidth;
        }
        if (null == content)
        {
            return null;
        }
        TextBuffer buffer = null;
        if (node.wrap)
        {
            buffer = (TextBuffer) node;
        }
        int contentEnd = content.length();
        int lineLength = maxInLine;
        if (lineWidth < pageWidth)
        {
            // Starting guess for a short first line: how many wide glyphs fit. 60 px left with a
            // 12 px glyph gives 5 chars.
            lineLength = lineWidth / font.charWidth('宽');
        }
        int sep = -1;
        boolean waitForSep = true;
        int rangeStart = 0;
        if (!(null == buffer))
        {
            // A TextBuffer receives new rows from rowStart; any other node receives them from
            // index 0.
            rangeStart = buffer.rowStart;
        }
        int rangeCount = rangeStart;
        int lineStart = offset;
        boolean lineBreak = false;
        int width = 0;
        while (contentEnd > lineStart && 0 != rowLimit)
        {
            if (cancelled && layout != null)
            {
                cancelled = false;
                return null;
            }
            rowLimit--;
            // The next separator is searched once and reused until it is consumed. Once none is
            // found, searching stops for good.
            if (-1 == sep && waitForSep)
            {
                waitForSep = (sep = content.indexOf(separator, lineStart)) > -1;
            }
            lineBreak = false;
            // No separator falls within this line, so the line is fitted by width.
            if (-1 >= sep || lineLength <= sep - lineStart)
            {
                if (lineStart + lineLength > contentEnd)
                {
                    lineLength = contentEnd - lineStart;
                }
                char ch;
                width = font.substringWidth(content, lineStart, lineLength);
                // The line grows one char at a time until it reaches the width, hits the end or
                // meets a separator. A char that overshoots is dropped: at width 236 of 240, a
                // char 8 wide gives 244, so lineLength steps back by one.
                if (width < lineWidth && lineStart + lineLength < contentEnd)
                {
                    while (true)
                    {
                        ch = content.charAt(lineStart + lineLength);
                        if (0 < sep && separator == ch)
                        {
                            sep = -1;
                            lineBreak = true;
                            break;
                        }
                        width += font.charWidth(ch);
                        lineLength++;
                        if (lineStart + lineLength == contentEnd || width >= lineWidth)
                        {
                            if (width > lineWidth)
                            {
                                lineLength--;
                            }
                            break;
                        }
                    }
                }
            }
            else
            {
                // A separator is within reach, so the line ends right before it.
                lineLength = sep - lineStart;
                sep = -1;
                lineBreak = true;
                // Two separators in a row: this one is skipped without writing a range and without
                // using up rowLimit.
                if (0 == lineLength)
                {
                    lineStart++;
                    rowLimit++;
                    lineWidth = pageWidth;
                    lineLength = maxInLine;
                    continue;
                }
            }
            if (null == node.ranges)
            {
                return null;
            }
            node.ranges[rangeCount][0] = lineStart;
            node.ranges[rangeCount][1] = lineStart + lineLength;
            // The separator is stepped over as well when the line ended on one.
            lineStart += lineLength + (lineBreak ? 1 : 0);
            rangeCount++;
            if (rangeCount >= node.ranges.length)
            {
                // When the array is full it grows by 100 slots at the end.
                node.ranges = growRanges(true, node.ranges, 100);
            }
            if (!(null == layout))
            {
                // The layout is told each time another rowsPerPage rows fill a page. The first full
                // page is flagged with true.
                if (rangeCount - rangeStart == AppConfig.rowsPerPage)
                {
                    layout.onForwardRows(buffer, true);
                }
                else if ((rangeCount - rangeStart) % AppConfig.rowsPerPage == 0)
                {
                    layout.onForwardRows(buffer, false);
                }
            }
            lineWidth = pageWidth;
            lineLength = maxInLine;
        }
        if (!(null == buffer))
        {
            // selectEnd moves forward by the number of rows added.
            buffer.selectEnd += rangeCount - rangeStart;
        }
        // The array is cut to the rows actually filled, dropping the unused slots at the end.
        node.ranges = trimRanges(true, node.ranges, rangeCount);
        return node.ranges;
    }

    /**
     * Splits content backwards from offset into line ranges and prepends them to node.ranges.
     */
    public final int[][] paginateBackward(String content, int offset, int rowLimit, Font font, int pageWidth, int lineWidth, int maxInLine, TextNode node, TextLayout layout)
    {
        if (null == content)
        {
            return null;
        }
        TextBuffer buffer = null;
        if (node.wrap)
        {
            buffer = (TextBuffer) node;
        }
        int lineLength = maxInLine;
        if (lineWidth < pageWidth)
        {
            lineLength = lineWidth / font.charWidth('宽');
        }
        int sep = -1;
        boolean waitForSep = true;
        // 1 right after a separator-only line, so the next search starts before it
        int sepSkip = 0;
        // Rows are filled from the end of ranges (rowEnd for a buffer) toward index 0.
        int rangeNum = node.ranges.length - 1;
        if (!(null == buffer))
        {
            rangeNum = buffer.rowEnd;
        }
        int rangeStart = rangeNum;
        boolean lineBreak = false;
        int width = 0;
        // The rows of the paragraph being laid out, paged forward.
        int[][] paragraph = null;
        while (0 < offset && 0 != rowLimit)
        {
            if (cancelled && layout != null)
            {
                cancelled = false;
                return null;
            }
            rowLimit--;
            if (-1 == sep && waitForSep)
            {
                // lastIndexOf includes its start index. sepSkip moves the search start one char
                // back after a skipped separator.
                waitForSep = (sep = content.lastIndexOf(separator, offset - sepSkip)) > -1;
            }
            lineBreak = false;
            // There is no separator, or it lies farther back than one line, so the line is fitted
            // by width.
            if (-1 >= sep || lineLength < offset - sep)
            {
                if (offset - lineLength < 0)
                {
                    lineLength = offset;
                }
                offset -= lineLength;
                width = font.substringWidth(content, offset, lineLength);
                // The line extends backwards until it reaches the width, the start of the text or
                // a separator.
                if (width < lineWidth && 0 < offset)
                {
                    while (true)
                    {
                        if (offset <= 0)
                        {
                            break;
                        }
                        offset--;
                        lineLength++;
                        if (0 < sep && separator == content.charAt(offset))
                        {
                            sep = -1;
                            lineBreak = true;
                            break;
                        }
                        width += font.charWidth(content.charAt(offset));
                        if (width >= lineWidth)
                        {
                            if (width > lineWidth)
                            {
                                offset++;
                                lineLength--;
                            }
                            break;
                        }
                    }
                }
            }
            else
            {
                lineLength = offset - sep;
                offset -= lineLength;
                sep = -1;
                lineBreak = true;
                // A gap under 2 chars holds no text after the separator. It is skipped without
                // writing a row and without using up rowLimit.
                if (2 > lineLength)
                {
                    sepSkip = 1;
                    rowLimit++;
                    lineWidth = pageWidth;
                    lineLength = maxInLine;
                    continue;
                }
            }
            if (!(null == buffer))
            {
                // A buffer's row starts where forward paging over its paragraph starts its last
                // row before the row's end, so its text laid out backward breaks as it does laid
                // out forward. Each paragraph is paged forward once, up to its first row's end.
                int end = offset + lineLength;
                int from = content.lastIndexOf(separator, end - 1) + 1;
                if (null == paragraph || paragraph[0][0] != from)
                {
                    TextNode rows = new TextNode();
                    rows.reset(true);
                    paragraph = paginateForward(content.substring(0, end), from, -1, font, pageWidth, pageWidth, maxInLine, rows, null);
                    if (null == paragraph)
                    {
                        return null;
                    }
                }
                int row = paragraph.length - 1;
                while (paragraph[row][0] >= end)
                {
                    row--;
                }
                lineBreak = paragraph[row][0] == from && from > 0;
                offset = lineBreak ? from - 1 : paragraph[row][0];
                lineLength = end - offset;
                sep = -1;
            }
            // After a separator the row starts one past it, which keeps the separator out of the
            // row.
            node.ranges[rangeNum][0] = offset + (lineBreak ? 1 : 0);
            node.ranges[rangeNum][1] = offset + lineLength;
            // The next row ends at the separator, and the next search starts before it so that
            // it does not find it again.
            sepSkip = lineBreak ? 1 : 0;
            rangeNum--;
            if (0 > rangeNum)
            {
                // Slots are used up at index 0. The array grows by 100 at the front, so every row
                // index, including the buffer counters, shifts up by 100.
                node.ranges = growRanges(false, node.ranges, 100);
                if (!(null == buffer))
                {
                    buffer.rowStart += 100;
                    buffer.rowEnd += 100;
                    buffer.rowCount += 100;
                    buffer.lastRow += 100;
                }
                rangeStart += 100;
                rangeNum += 100;
            }
            if (!(null == layout))
            {
                if (rangeStart - rangeNum == AppConfig.rowsPerPage)
                {
                    layout.onBackwardRows(buffer, true);
                }
                else if ((rangeNum - rangeStart) % AppConfig.rowsPerPage == 0)
                {
                    layout.onBackwardRows(buffer, false);
                }
            }
            lineWidth = pageWidth;
            lineLength = maxInLine;
        }
        int oldLength = node.ranges.length;
        // Only the filled tail is kept. With length 300 and rangeNum 279 that is 300 - 1 - 279 =
        // 20 rows.
        node.ranges = trimRanges(false, node.ranges, node.ranges.length - 1 - rangeNum);
        if (!(null == buffer))
        {
            // The buffer counters drop by the number of slots removed.
            buffer.rowCount -= oldLength - node.ranges.length;
            buffer.lastRow -= oldLength - node.ranges.length;
            buffer.rowEnd = -1;
            buffer.rowStart = node.ranges.length;
        }
        if (!(null == buffer))
        {
            // selectStart moves forward by the number of rows added, which is rangeStart -
            // rangeNum.
            buffer.selectStart += rangeStart - rangeNum;
        }
        return node.ranges;
    }

    /**
     * Returns a copy growth slots longer. Old rows stay at the front when keepFront; otherwise they
     * move to the back and the new slots come first. A null input gives null.
     */
    private static int[][] growRanges(boolean keepFront, int[][] ranges, int growth)
    {
        if (null == ranges)
        {
            return null;
        }
        int[][] newBuffer = new int[ranges.length + growth][2];
        int index;
        if (keepFront)
        {
            for (index = 0; index < ranges.length; index++)
            {
                newBuffer[index][0] = ranges[index][0];
                newBuffer[index][1] = ranges[index][1];
            }
        }
        else
        {
            index = ranges.length - 1;
            for (int newIndex = newBuffer.length - 1; index >= 0; index--)
            {
                newBuffer[newIndex][0] = ranges[index][0];
                newBuffer[newIndex][1] = ranges[index][1];
                newIndex--;
            }
        }
        return newBuffer;
    }

    /**
     * Copies newSize rows: the first ones when keepFront, otherwise the last ones. newSize must
     * not exceed ranges.length. A null input gives null.
     */
    private static int[][] trimRanges(boolean keepFront, int[][] ranges, int newSize)
    {
        if (null == ranges)
        {
            return null;
        }
        int[][] newBuffer = new int[newSize][2];
        int index;
        if (keepFront)
        {
            for (index = 0; index < newBuffer.length; index++)
            {
                newBuffer[index][0] = ranges[index][0];
                newBuffer[index][1] = ranges[index][1];
            }
        }
        else
        {
            index = newBuffer.length - 1;
            for (int oldIndex = ranges.length - 1; index >= 0; oldIndex--)
            {
                newBuffer[index][0] = ranges[oldIndex][0];
                newBuffer[index][1] = ranges[oldIndex][1];
                index--;
            }
        }
        return newBuffer;
    }
}
