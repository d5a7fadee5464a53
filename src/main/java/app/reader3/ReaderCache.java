package app.reader3;

import app.pages.PageCache;
import app.reader2.BookFile;
import javax.microedition.lcdui.Image;
import reader.BookReader;

/**
 * Single shared front over three indexes. Segment type 1 goes to chapterIndex, 2 to pageIndex and
 * 3 to noteIndex. Any other type gets null, 0 or nothing, except hasType, which returns true.
 */
public final class ReaderCache {
    private static ReaderCache instance;
    private BookReader book;
    private PageCache pageIndex;
    private app.reader4.BookReader chapterIndex;
    private app.reader3.book.BookReader noteIndex;

    /**
     * The reader argument is used only when no instance exists. Later calls return the existing
     * cache unchanged until release() clears it.
     */
    public static ReaderCache getInstance(BookReader reader) {
        if (instance == null) {
            instance = new ReaderCache(reader);
        }
        return instance;
    }

    /**
     * Each index is released before its reference is dropped. Calling anything but getInstance on
     * this object afterwards fails, because the fields are null.
     */
    public final void release() {
        this.pageIndex.release();
        this.chapterIndex.release();
        this.noteIndex.releaseTables();
        this.pageIndex = null;
        this.chapterIndex = null;
        this.noteIndex = null;
        instance = null;
    }

    /**
     * Each index is handed this cache while it is being built.
     */
    private ReaderCache(BookReader reader) {
        this.book = reader;
        this.pageIndex = PageCache.getInstance(this);
        this.chapterIndex = app.reader4.BookReader.getInstance(this);
        this.noteIndex = app.reader3.book.BookReader.getInstance(this);
    }

    public final void cacheText(String text, long offset) {
        this.pageIndex.startLoad(text, 0L);
    }

    public final String[] loadPages(int startIndex, int endIndex) {
        return this.pageIndex.getText((byte) 0, startIndex, endIndex, true);
    }

    public final String[] loadSegments(byte segmentType, int index, boolean cache) {
        switch (segmentType) {
            case 1:
                return this.chapterIndex.readPage(index, 1, true);
            case 2:
                return this.pageIndex.getText((byte) 1, 0, index, true);
            case 3:
                return this.noteIndex.getPageText(index, 1, true);
            default:
                return null;
        }
    }

    public final void clearType(byte segmentType) {
        switch (segmentType) {
            case 1:
                this.chapterIndex.reset();
                return;
            case 2:
                this.pageIndex.close();
                return;
            case 3:
                this.noteIndex.close();
                return;
            default:
                return;
        }
    }

    public final Image getImage(int index) {
        return this.pageIndex.getImage(index);
    }

    public final void clearBuffer() {
        this.pageIndex.resetFailure();
    }

    public final void trimCache() {
        this.pageIndex.scan();
    }

    public final String[] getNames() {
        return this.pageIndex.titles;
    }

    /**
     * Ceiling of (totalSize / 2) / 2048. For example, totalSize 8192 gives 4096, which is exactly
     * 2 pages, while 8194 gives 4097, which is 3 pages.
     */
    public final int getPageCount() {
        if ((this.pageIndex.totalSize / 2L) % 2048 == 0) {
            return (int) ((this.pageIndex.totalSize / 2L) / 2048);
        }
        return (int) (((this.pageIndex.totalSize / 2L) / 2048) + 1);
    }

    public final long getTotalLength() {
        return this.pageIndex.getPosition();
    }

    public final int getCount(byte segmentType) {
        switch (segmentType) {
            case 1:
                return this.chapterIndex.getPageCount();
            case 2:
                return PageCache.pageCount();
            case 3:
                return this.noteIndex.indexedPages;
            default:
                return 0;
        }
    }

    /**
     * 32768 is 16 blocks of getBlockSize().
     */
    public final int getBufferSize() {
        return 32768;
    }

    public final int getBlockSize() {
        return 2048;
    }

    public final int getOffset(byte segmentType, int index, int totalCount) {
        switch (segmentType) {
            case 1:
                return this.chapterIndex.getProgress(index, totalCount);
            case 2:
                return this.pageIndex.progress(index, totalCount);
            case 3:
                return this.noteIndex.computePercent(index, totalCount);
            default:
                return 0;
        }
    }

    public final int[] getRange(long position) {
        return this.pageIndex.locate(position);
    }

    public final int[] getIndices(byte segmentType, int startIndex) {
        switch (segmentType) {
            case 1:
                return app.reader4.BookReader.chapterInfo(startIndex);
            case 2:
                // Type 2 looks up the stored offset of entry startIndex and then locates that
                // offset.
                return this.pageIndex.locate(this.pageIndex.offsets[startIndex]);
            case 3:
                return this.noteIndex.locateChapter(startIndex);
            default:
                return null;
        }
    }

    /**
     * ratio is in ten-thousandths of totalSize. For example, 2500 with totalSize 40000 gives
     * 10000.
     */
    public final long getSizeByRatio(int ratio) {
        return (((long) ratio) * this.pageIndex.totalSize) / 10000;
    }

    /**
     * For type 2, indexes are grouped in eights: 0 to 7 give 1, and 8 gives 2.
     */
    public final int nextIndex(byte segmentType, int currentIndex) {
        switch (segmentType) {
            case 1:
            case 3:
                return currentIndex + 1;
            case 2:
                return (currentIndex / 8) + 1;
            default:
                return 1;
        }
    }

    public final void seekTo(int position, int count) {
        this.pageIndex.clearRange(position, count);
    }

    public final byte getFormat() {
        return this.pageIndex.mode;
    }

    public final int getSize() {
        return this.pageIndex.currentPage;
    }

    /**
     * result[0] is the 1-based group of eight blocks, result[1] is the entry index, and result[2]
     * echoes remainder. A startIndex of -1 is treated as 0.
     */
    public final int[] locateIndex(int offset, int startIndex, int remainder) {
        if (startIndex == -1) {
            startIndex = 0;
        }
        int[] result = new int[3];
        result[0] = (offset / 8) + 1;
        // For example, offset 1 with remainder 0 gives ((2048 + 0 + 1) * 2) - 1 = 4097.
        int position = (((offset * 2048) + remainder + 1) * 2) - 1;
        int endIndex = startIndex;
        int scanStart = startIndex;
        if (scanStart < this.pageIndex.offsets.length) {
            // move to the last entry that starts at or before the start of the block
            int target = (result[0] - 1) << 15;
            // startIndex is only a hint. The search runs backward when the hint is at or past
            // target, and forward otherwise. If no entry qualifies, endIndex stays at the hint.
            if (this.pageIndex.offsets[scanStart] >= target) {
                for (int i = scanStart; i >= 0; i--) {
                    if (this.pageIndex.offsets[i] <= target) {
                        endIndex = i;
                        break;
                    }
                }
            } else {
                for (int i = scanStart; i < this.pageIndex.offsets.length; i++) {
                    if (this.pageIndex.offsets[i] > target) {
                        endIndex = i - 1;
                        break;
                    }
                }
            }
        }
        // compute boundary
        for (int i = endIndex; i < this.pageIndex.offsets.length; i++) {
            int accumulated;
            // Entry i is shifted past the previous name: (length + 1) * 2 for entry 1 and (length
            // + 2) * 2 after that. For example, offsets[2] = 100 with a 5-character names[1] gives
            // 114.
            if (i == 0) {
                accumulated = 0;
            } else if (i == 1) {
                accumulated = this.pageIndex.offsets[i] + ((this.pageIndex.names[i - 1].length() + 1) * 2);
            } else {
                accumulated = this.pageIndex.offsets[i] + ((this.pageIndex.names[i - 1].length() + 2) * 2);
            }
            // The first entry that begins past position is one too far, so the previous entry is
            // taken. If none does, the last entry is.
            if (accumulated > position) {
                result[1] = i - 1;
                break;
            }
            result[1] = i;
        }
        // A break at entry 0 would give -1, so it is clamped to 0.
        if (result[1] < 0) {
            result[1] = 0;
        }
        result[2] = remainder;
        return result;
    }

    public final void finishChapter(int start, int end) {
        this.chapterIndex.clearPages();
    }

    public final void cacheChapterText(String text, long offset) {
        this.chapterIndex.scheduleLoad(text, 0L);
    }

    public final long getChapterOffset(int index) {
        return this.chapterIndex.getOffset(index);
    }

    public final String[] getChapterLines(int index) {
        return this.chapterIndex.readPage(index, 1, true);
    }

    public final String getTitle() {
        return this.chapterIndex.title;
    }

    public final int getChapterCount() {
        return this.chapterIndex.pageTotal;
    }

    public final int[] getChapterRange(int offset, int cursor) {
        return this.chapterIndex.locatePage(offset, cursor);
    }

    public final boolean isReady(boolean force) {
        return this.noteIndex.loadIndex(false);
    }

    public final void cacheNote(String text, long offset) {
        this.noteIndex.openBook(text, 0L);
    }

    public final String getNote() {
        return this.noteIndex.metadata[0];
    }

    public final int getNoteCount() {
        return this.noteIndex.pageRanges.size();
    }

    public final int[] getNoteRange(int index) {
        return this.noteIndex.locateByPercent(index);
    }

    public final int[] getNoteLines(int start, int end) {
        return this.noteIndex.locateOffset(start, end);
    }

    public final void finishNotes(int start, int end) {
        this.noteIndex.clearCachedPage();
    }

    public final void setListener(BookFile listener) {
        this.book.deliver(listener);
    }

    public final int getTypeCount(byte segmentType) {
        switch (segmentType) {
            case 1:
                return this.chapterIndex.chapterCount;
            case 2:
                return this.pageIndex.offsets.length;
            case 3:
                return this.noteIndex.chapterRanges.size();
            default:
                return 0;
        }
    }

    /**
     * Type 2 never reports true.
     */
    public final boolean hasType(byte segmentType) {
        switch (segmentType) {
            case 1:
                return this.chapterIndex.isEndReached();
            case 2:
                return false;
            case 3:
                return this.noteIndex.isLastPage();
            default:
                return true;
        }
    }

    public final String[] getStrings(byte segmentType) {
        switch (segmentType) {
            case 1:
                // Copied into a new array. The result is null when the list is missing or empty.
                if (this.chapterIndex.titles == null || this.chapterIndex.titles.size() == 0) {
                    return null;
                }
                String[] names1 = new String[this.chapterIndex.titles.size()];
                for (int i = 0; i < this.chapterIndex.titles.size(); i++) {
                    names1[i] = (String) this.chapterIndex.titles.get(i);
                }
                return names1;
            case 2:
                // Names are returned only when there are fewer than two entries or the first two
                // entries are more than 50 apart.
                if (this.pageIndex.offsets.length < 2 || this.pageIndex.offsets[1] - this.pageIndex.offsets[0] > 50) {
                    return this.pageIndex.names;
                }
                return null;
            case 3:
                if (this.noteIndex.chapterTitles == null || this.noteIndex.chapterTitles.size() == 0) {
                    return null;
                }
                // The length comes from totalUnits, so chapterTitles must hold at least that many
                // items.
                String[] names2 = new String[this.noteIndex.totalUnits];
                for (int i = 0; i < this.noteIndex.totalUnits; i++) {
                    names2[i] = (String) this.noteIndex.chapterTitles.get(i);
                }
                return names2;
            default:
                return null;
        }
    }
}
