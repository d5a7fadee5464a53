package app.reader3;

import app.pages.PageCache;
import app.reader2.BookFile;
import javax.microedition.lcdui.Image;
import reader.BookReader;

/**
 * Single shared front over three book readers. Segment type 1 goes to txtReader, 2 to umdReader and
 * 3 to gtxtReader. Any other type gets null, 0 or nothing, except isAtEnd, which returns true.
 */
public final class ReaderCache {
    private static ReaderCache instance;
    private BookReader reader;
    private PageCache umdReader;
    private app.reader4.BookReader txtReader;
    private app.reader3.book.BookReader gtxtReader;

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
        this.umdReader.release();
        this.txtReader.release();
        this.gtxtReader.releaseTables();
        this.umdReader = null;
        this.txtReader = null;
        this.gtxtReader = null;
        instance = null;
    }

    /**
     * Each index is handed this cache while it is being built.
     */
    private ReaderCache(BookReader reader) {
        this.reader = reader;
        this.umdReader = PageCache.getInstance(this);
        this.txtReader = app.reader4.BookReader.getInstance(this);
        this.gtxtReader = app.reader3.book.BookReader.getInstance(this);
    }

    public final void openUmd(String path, long offset) {
        this.umdReader.startLoad(path, 0L);
    }

    public final String[] loadPages(int chapter, int page) {
        return this.umdReader.getText((byte) 0, chapter, page, true);
    }

    public final String[] loadSegments(byte segmentType, int index, boolean cache) {
        switch (segmentType) {
            case 1:
                return this.txtReader.readPage(index, 1, true);
            case 2:
                return this.umdReader.getText((byte) 1, 0, index, true);
            case 3:
                return this.gtxtReader.getPageText(index, 1, true);
            default:
                return null;
        }
    }

    public final void close(byte segmentType) {
        switch (segmentType) {
            case 1:
                this.txtReader.reset();
                return;
            case 2:
                this.umdReader.close();
                return;
            case 3:
                this.gtxtReader.close();
                return;
            default:
                return;
        }
    }

    public final Image getImage(int index) {
        return this.umdReader.getImage(index);
    }

    public final void resetUmdFailure() {
        this.umdReader.resetFailure();
    }

    public final void readUmdHeader() {
        this.umdReader.scan();
    }

    public final String[] getNames() {
        return this.umdReader.titles;
    }

    /**
     * Ceiling of (totalSize / 2) / 2048. For example, totalSize 8192 gives 4096, which is exactly
     * 2 pages, while 8194 gives 4097, which is 3 pages.
     */
    public final int getPageCount() {
        if ((this.umdReader.totalSize / 2L) % 2048 == 0) {
            return (int) ((this.umdReader.totalSize / 2L) / 2048);
        }
        return (int) (((this.umdReader.totalSize / 2L) / 2048) + 1);
    }

    public final long getPosition() {
        return this.umdReader.getPosition();
    }

    public final int getCount(byte segmentType) {
        switch (segmentType) {
            case 1:
                return this.txtReader.getPageCount();
            case 2:
                return PageCache.currentPageIndex();
            case 3:
                return this.gtxtReader.indexedPages;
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

    public final int getProgress(byte segmentType, int offset, int page) {
        switch (segmentType) {
            case 1:
                return this.txtReader.getProgress(offset, page);
            case 2:
                return this.umdReader.progress(offset, page);
            case 3:
                return this.gtxtReader.computePercent(offset, page);
            default:
                return 0;
        }
    }

    public final int[] getRange(long position) {
        return this.umdReader.locate(position);
    }

    public final int[] locateChapter(byte segmentType, int chapter) {
        switch (segmentType) {
            case 1:
                return app.reader4.BookReader.chapterInfo(chapter);
            case 2:
                // Type 2 looks up the stored offset of entry chapter and then locates that
                // offset.
                return this.umdReader.locate(this.umdReader.offsets[chapter]);
            case 3:
                return this.gtxtReader.locateChapter(chapter);
            default:
                return null;
        }
    }

    /**
     * ratio is in ten-thousandths of totalSize. For example, 2500 with totalSize 40000 gives
     * 10000.
     */
    public final long getSizeByRatio(int ratio) {
        return (((long) ratio) * this.umdReader.totalSize) / 10000;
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

    public final void clearRange(int from, int to) {
        this.umdReader.clearRange(from, to);
    }

    public final byte getFormat() {
        return this.umdReader.mode;
    }

    public final int getCurrentPage() {
        return this.umdReader.currentPage;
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
        if (scanStart < this.umdReader.offsets.length) {
            // move to the last entry that starts at or before the start of the block
            int target = (result[0] - 1) << 15;
            // startIndex is only a hint. The search runs backward when the hint is at or past
            // target, and forward otherwise. If no entry qualifies, endIndex stays at the hint.
            if (this.umdReader.offsets[scanStart] >= target) {
                for (int i = scanStart; i >= 0; i--) {
                    if (this.umdReader.offsets[i] <= target) {
                        endIndex = i;
                        break;
                    }
                }
            } else {
                for (int i = scanStart; i < this.umdReader.offsets.length; i++) {
                    if (this.umdReader.offsets[i] > target) {
                        endIndex = i - 1;
                        break;
                    }
                }
            }
        }
        // compute boundary
        for (int i = endIndex; i < this.umdReader.offsets.length; i++) {
            int accumulated;
            // Entry i is shifted past the previous name: (length + 1) * 2 for entry 1 and (length
            // + 2) * 2 after that. For example, offsets[2] = 100 with a 5-character names[1] gives
            // 114.
            if (i == 0) {
                accumulated = 0;
            } else if (i == 1) {
                accumulated = this.umdReader.offsets[i] + ((this.umdReader.names[i - 1].length() + 1) * 2);
            } else {
                accumulated = this.umdReader.offsets[i] + ((this.umdReader.names[i - 1].length() + 2) * 2);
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

    public final void clearTxtPage(int start, int end) {
        this.txtReader.clearPages();
    }

    public final void openTxt(String path, long offset) {
        this.txtReader.scheduleLoad(path, 0L);
    }

    public final long getTxtOffset(int permyriad) {
        return this.txtReader.getOffset(permyriad);
    }

    public final String[] getTxtPage(int page) {
        return this.txtReader.readPage(page, 1, true);
    }

    public final String getTxtTitle() {
        return this.txtReader.title;
    }

    public final int getTxtPageCount() {
        return this.txtReader.pageTotal;
    }

    public final int[] locateTxtPage(int page, int offset) {
        return this.txtReader.locatePage(page, offset);
    }

    public final boolean loadGtxtIndex(boolean force) {
        return this.gtxtReader.loadIndex(false);
    }

    public final void openGtxt(String path, long offset) {
        this.gtxtReader.openBook(path, 0L);
    }

    public final String getGtxtTitle() {
        return this.gtxtReader.metadata[0];
    }

    public final int getGtxtPageCount() {
        return this.gtxtReader.pageRanges.size();
    }

    public final int[] locateGtxtPercent(int percent) {
        return this.gtxtReader.locateByPercent(percent);
    }

    public final int[] locateGtxtPage(int page, int offset) {
        return this.gtxtReader.locateOffset(page, offset);
    }

    public final void clearGtxtPage(int start, int end) {
        this.gtxtReader.clearCachedPage();
    }

    public final void deliver(BookFile file) {
        this.reader.deliver(file);
    }

    public final int countChapters(byte segmentType) {
        switch (segmentType) {
            case 1:
                return this.txtReader.chapterCount;
            case 2:
                return this.umdReader.offsets.length;
            case 3:
                return this.gtxtReader.chapterRanges.size();
            default:
                return 0;
        }
    }

    /**
     * Type 2 never reports true.
     */
    public final boolean isAtEnd(byte segmentType) {
        switch (segmentType) {
            case 1:
                return this.txtReader.isEndReached();
            case 2:
                return false;
            case 3:
                return this.gtxtReader.isLastChapter();
            default:
                return true;
        }
    }

    public final String[] getChapterTitles(byte segmentType) {
        switch (segmentType) {
            case 1:
                // Copied into a new array. The result is null when the list is missing or empty.
                if (this.txtReader.titles == null || this.txtReader.titles.size() == 0) {
                    return null;
                }
                String[] txtTitles = new String[this.txtReader.titles.size()];
                for (int i = 0; i < this.txtReader.titles.size(); i++) {
                    txtTitles[i] = (String) this.txtReader.titles.get(i);
                }
                return txtTitles;
            case 2:
                // Names are returned only when there are fewer than two entries or the first two
                // entries are more than 50 apart.
                if (this.umdReader.offsets.length < 2 || this.umdReader.offsets[1] - this.umdReader.offsets[0] > 50) {
                    return this.umdReader.names;
                }
                return null;
            case 3:
                if (this.gtxtReader.chapterTitles == null || this.gtxtReader.chapterTitles.size() == 0) {
                    return null;
                }
                // The length comes from chapterCount, so chapterTitles must hold at least that many
                // items.
                String[] gtxtTitles = new String[this.gtxtReader.chapterCount];
                for (int i = 0; i < this.gtxtReader.chapterCount; i++) {
                    gtxtTitles[i] = (String) this.gtxtReader.chapterTitles.get(i);
                }
                return gtxtTitles;
            default:
                return null;
        }
    }
}
