/*
 * A selectable plain-text item of type 1 with a wrap flag, a line-range table, a line count and a
 * page size.
 */
package app.model;

/**
 * 每段文本的模型，包含换行范围和行计数。
 */
public class TextNode extends Item {

    public String text;
    public boolean wrap;
    public int[][] ranges;

    public int lineCount;
    public int pageSize;

    public TextNode() {
        this.type = 1;
        this.selectable = true;
    }

    /**
     * Whatever the argument, this allocates a new 10-row range table and zeroes the counts.
     * TextBuffer overrides it.
     */
    public void reset(boolean resetScrollOnly) {
        this.ranges = new int[10][2];
        this.lineCount = 0;
        this.pageSize = 0;
    }
}
