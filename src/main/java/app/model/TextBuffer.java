/*
 * Keeps wrapped text as a ring of per-row char arrays. ranges holds each row's start and end
 * offsets in text, and head and tail are ring positions in rows. reset clears every cursor and can
 * allocate a 200-row range table. scroll copies rows out of text into the ring as the view moves,
 * wrapping positions at rows.length.
 */
package app.model;

/**
 * 按行缓存文本内容的环形缓冲区，每行的起止位置记录在 ranges 中。
 */
public final class TextBuffer extends TextNode {

    public char[][] rows;

    public int rowStart, rowEnd, rowCount, lastRow;

    public int head, tail;

    public int selectStart;
    public int selectEnd;

    public boolean dirty;

    public String name;

    public TextBuffer() {
        // 类型 9：文本数组
        this.type = 9;
        this.selectable = true;
        this.wrap = true;
    }

    public final void reset(boolean savePages) {
        rowStart = 0;
        rowEnd = 0;
        rowCount = 0;
        lastRow = 0;
        rows = null;
        head = 0;
        tail = 0;
        selectStart = 0;
        selectEnd = 0;
        ranges = null;
        if (savePages) {
            ranges = new int[200][2];
        }
        dirty = false;
    }

    /**
     * Zero in both directions does nothing. Otherwise rows and ranges must be non-null, and the
     * source row numbers must lie within ranges.
     */
    public final void scroll(int forward, int back) {
        if (forward == 0 && back == 0) {
            return;
        }

        char[] chars = this.text.toCharArray();

        // Each step moves tail forward one ring slot and fills it from row lastRow - back + 1 + i.
        // For example, lastRow 20 and back 3 copy rows 18, 19 and 20. head then moves by forward
        // with a single wrap.
        if (back > 0) {
            for (int i = 0; i < back; i++) {
                tail++;
                if (tail >= rows.length) {
                    tail -= rows.length;
                }
                rows[tail] = new char[ranges[(lastRow - back + 1) + i][1]
                        - ranges[(lastRow - back + 1) + i][0]];

                for (int j = 0, k = ranges[(lastRow - back + 1) + i][0]; k < ranges[(lastRow - back + 1) + i][1]; j++, k++) {
                    // Carriage returns become spaces in the local copy only, because toCharArray
                    // gives a new array and text is unchanged.
                    if (chars[k] == '\r') {
                        chars[k] = ' ';
                    }
                    rows[tail][j] = chars[k];
                }
            }
            head += forward;
            if (head >= rows.length) {
                head -= rows.length;
            }
        } else {
            if (back == 0 && forward > 0) {
                head += forward;
                if (head >= rows.length) {
                    head -= rows.length;
                }
            } else {
                // Each step moves head back one slot and fills it from row rowCount - forward - 1
                // - i. For example, rowCount 10 and forward -2 copy rows 11 and then 10. tail then
                // moves by back.
                if (forward < 0) {
                    for (int i = 0; i < forward * -1; i++) {
                        --head;
                        if (head < 0) {
                            head += rows.length;
                        }
                        rows[head] = new char[ranges[(rowCount - forward - 1) - i][1]
                                - ranges[(rowCount - forward - 1) - i][0]];

                        for (int j = 0, k = ranges[(rowCount - forward - 1) - i][0]; k < ranges[(rowCount - forward - 1) - i][1]; j++, k++) {
                            if (chars[k] == '\r') {
                                chars[k] = ' ';
                            }
                            rows[head][j] = chars[k];
                        }
                    }
                    tail += back;
                    if (tail < 0) {
                        tail += rows.length;
                    }
                } else {
                    // Only tail moves, and it wraps below zero. Positive forward with negative
                    // back falls through every branch unchanged.
                    if (forward == 0 && back < 0) {
                        tail += back;
                        if (tail < 0) {
                            tail += rows.length;
                        }
                    }
                }
            }
        }
    }
}
