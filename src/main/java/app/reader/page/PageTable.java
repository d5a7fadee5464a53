/*
 * Keeps a run of consecutive page numbers for its owner's current page, starting from where that
 * page is scrolled.
 */
package app.reader.page;

public final class PageTable {
    private int pageSpan;
    private boolean ready;
    private BookPageView owner;
    private int[] offsets;
    private int cursor;
    private int[] lines;
    private byte state;
    private int count;
    private int start;

    public final void initPageOffsets() {
        if (owner.currentPage == null || !ready) {
            return;
        }
        start = owner.currentPage.scrollTop;
        // With scrollTop 480 and pageSpan 160 the run starts at page 3 and goes on 3, 4, 5;
        // pageSpan must be nonzero.
        int pos = start / pageSpan;
        for (int k = 0; k < offsets.length; k++) {
            offsets[k] = pos++;
        }
        state = 5;
        cursor = 0;
        lines[0] = -1;
        count = owner.currentPage.topIndex;
    }
}
