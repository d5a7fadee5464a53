/*
 * Loads a book's index from a file stream and serves its pages as text, through one shared
 * instance. openBook clears the tables and queues a load request; deliver receives the opened
 * file, wraps its stream when status is 10 and passes the file on to the owner. loadIndex reads
 * the header and, with skipContent false, fills chapterTitles, chapterRanges and pageRanges with
 * pairs of byte positions and sets indexedPages. readPage moves forward through that one stream,
 * skipping bytes between pages and reopening the connection for an earlier page. The locate
 * methods and computePercent convert between pages, chapters, in-page offsets and hundredths of a
 * percent, scaling offsets by 3.
 */
package app.reader3.book;

import app.core.ItemList;
import app.reader2.BookFile;
import app.reader2.LoadCallback;
import app.reader2.LoadRequest;
import app.reader2.RequestDispatcher;
import app.reader3.ReaderCache;

import java.io.DataInputStream;
import java.io.IOException;

import midlet.MkBookApp;

public final class BookReader implements LoadCallback {

    private static BookReader instance;
    private BookFile book;
    private ReaderCache owner;
    /**
     * Text of the page at cursor, kept when a read asks for caching; readPage returns it for a
     * repeat of the same page, and clearCachedPage forces a re-read.
     */
    private String[] cachedPage;
    public ItemList pageRanges;
    public ItemList chapterRanges;
    public ItemList chapterTitles;
    public String[] metadata;
    /**
     * -1 while no stream is open, 0 right after reopenStream has read past the index, otherwise
     * the 1-based page last read, with the stream sitting just after that page.
     */
    private int cursor = -1;
	/**
	 * Set by locateOffset; readPage refuses pages once it reaches chapterCount, and isLastChapter
	 * compares it with chapterCount - 1.
	 */
	private int chapterIndex = 0;
    private DataInputStream dataStream = null;
    /**
     * The first int of the file; loadIndex rejects a value below 1.
     */
    public int chapterCount;
    /**
     * Number of pages up to and including the page whose end equals the last chapter's end;
     * readPage refuses higher page numbers.
     */
    public int indexedPages;

    private BookReader(ReaderCache owner) {
        this.owner = owner;
        chapterTitles = new ItemList(100, 5);
        pageRanges = new ItemList(300, 5);
        chapterRanges = new ItemList(200, 5);
    }

    /**
     * Creates the reader on the first call only; later calls return it and ignore their owner
     * argument, until releaseTables clears the instance.
     */
    public static BookReader getInstance(ReaderCache owner) {
        if (instance == null) {
        	 instance = new BookReader(owner);
        }

        return instance;
    }

    /**
     * Clears the shared instance so the next getInstance builds a fresh reader; this object keeps
     * null tables, so openBook or a locate call on it would throw NullPointerException.
     */
    public final void releaseTables() {
        this.chapterTitles = null;
        this.pageRanges = null;
        this.chapterRanges = null;
        instance = null;
    }


    public final synchronized void openBook(String path, long size) {
        this.metadata = new String[5];
        // The tables and the chapter read are the last book's until this book's index is read.
        this.chapterIndex = 0;
        this.chapterTitles.removeAllElements();
        this.pageRanges.removeAllElements();
        this.chapterRanges.removeAllElements();
        // Type 6 request for the path and size; the tables stay empty until deliver and a later
        // loadIndex(false) have run.
        RequestDispatcher.getInstance().enqueue(new LoadRequest((byte)6, path, size, null, this));
    }

    /**
     * Restarts from the file's beginning: closes the old stream, opens a new one from the same
     * connection, reads past the index with loadIndex(true) so the tables get no duplicates, and
     * sets cursor to 0. Any exception is swallowed and leaves cursor as it was.
     */
    private synchronized void reopenStream() {
        try {
            if (this.book.stream != null) {
                this.book.stream.close();
                this.book.stream = null;
            }

            this.book.stream = this.book.connection.openInputStream();
            this.dataStream = new DataInputStream(this.book.stream);
            this.loadIndex(true);
            this.cursor = 0;
        } catch (SecurityException e) {
        } catch (Exception e) {
        }
    }

    public final void close() {
        // An open that delivered no type-10 stream leaves dataStream null.
        if (this.dataStream != null)
        try {
            this.dataStream.close();
        } catch (IOException e) {
        }

        // -1 makes the next readPage treat the position as 0.
        this.cursor = -1;
        if (this.book != null) {
            this.book.close();
            this.book = null;
        }

    }

    /**
     * Returns {page, chapter, offset}: the chapter is the first whose inclusive range holds the
     * start of pageRanges[page], and it also becomes chapterIndex; none found leaves slot 1 at 0.
     * From indexedPages on, slot 1 is indexedPages - 1 instead. Any exception, such as a negative
     * page, gives null.
     */
    public final int[] locateOffset(int page, int offset) {
        try {
            int[] result = new int[3];
            result[0] = page;
            if (page < this.indexedPages) {
                long start = ((long[])this.pageRanges.elementAt(page))[0];

                for(int i = 0; i < this.chapterRanges.size(); ++i) {
                    long[] range;
                    if ((range = (long[])this.chapterRanges.elementAt(i))[0] <= start && range[1] >= start) {
                        result[1] = i;
                        this.chapterIndex = i;
                        break;
                    }
                }
            } else {
                result[1] = this.indexedPages - 1;
            }

            result[2] = offset;
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // percent is given in hundredths of a percent
    public final int[] locateByPercent(int percent) {
        // Scales the last chapter's end by the percent; example: end 300000 and 2500 gives offset
        // 75000.
        long offset = ((long[])this.chapterRanges.elementAt(this.chapterCount - 1))[1] * percent / 10000L;

        int[] result = this.locateIndex(offset);
        int chapter;
        // The backward search starts at the page number from locateIndex, capped at the last
        // chapter index, and stops at the first chapter starting at or before offset; with none,
        // slot 3 stays 0.
        if ((chapter = result[0]) >= this.chapterRanges.size()) {
            chapter = this.chapterRanges.size() - 1;
        }

        for(; chapter >= 0; --chapter) {
            if (((long[])this.chapterRanges.elementAt(chapter))[0] <= offset) {
                result[3] = chapter;
                break;
            }
        }

        return result;
    }

    /**
     * Returns locateIndex's answer for the chapter's first byte, with slot 3 set to the chapter
     * itself.
     */
    public final int[] locateChapter(int chapter) {
        int[] result = this.locateIndex(((long[])this.chapterRanges.elementAt(chapter))[0]);
        result[3] = chapter;
        return result;
    }

    /**
     * Returns {1-based page, its 0-based index, offset in the page, 0}. The page is the first
     * whose inclusive range holds offset; a number above indexedPages becomes indexedPages - 1.
     * With no match slots 0 and 1 stay 0, so the offset is measured from the first page.
     */
    private int[] locateIndex(long offset) {
        int[] result = new int[4];

        for(int i = 0; i < this.pageRanges.size(); ++i) {
            long[] range;
            if ((range = (long[])this.pageRanges.elementAt(i))[0] <= offset && range[1] >= offset) {
                result[0] = i + 1;
                if (result[0] > this.indexedPages) {
                    result[0] = this.indexedPages - 1;
                }

                result[1] = result[0] - 1;
                break;
            }
        }

        // The byte distance is divided by 3, the factor computePercent multiplies by; example:
        // page start 1200 and offset 1500 give 100.
        result[2] = ((int)(offset - ((long[])this.pageRanges.elementAt(result[1]))[0])) / 3;
        return result;
    }

    public final void clearCachedPage() {
        this.cachedPage = null;
    }

    /**
     * Turns a page index and in-page offset back into hundredths of a percent of the last
     * chapter's end; example: start 1200, offset 100, end 300000 gives (1200 + 300) * 10000 /
     * 300000 = 50. Offset 0 on page 0 gives -1 unless cursor is 1.
     */
    public final int computePercent(long offset, int page) {
        return this.cursor != 1 && offset == 0L && page == 0 ? -1 : (int)((((long[])this.pageRanges.elementAt(page))[0] + offset * 3L) * 10000L / ((long[])this.chapterRanges.elementAt(this.chapterCount - 1))[1]);
    }

    /**
     * Always reads with caching on, so asking for the same page again returns the held text.
     */
    public final synchronized String[] getPageText(int page, int offset, boolean cache) {
        return this.readPage(page, true);
    }

    /**
     * page is 1-based here: page n is read from pageRanges[n - 1]. cursor holds the last page
     * read, so the same page comes from cachedPage, and an earlier one, or the same once its
     * cache is cleared, reopens the stream. Returns null past chapterCount or indexedPages.
     */
    private String[] readPage(int page, boolean cache) {
        if (this.chapterIndex + 1 <= this.chapterCount && page <= this.indexedPages) {
            // After close, -1 is treated as 0, the position right after the index.
            if (this.cursor == -1) {
                this.cursor = 0;
            }

            String[] text = new String[1];
            if (this.cursor > page || this.cursor == page && this.cachedPage == null) {
                this.reopenStream();
            } else if (this.cursor == page && this.cachedPage != null) {
                return this.cachedPage;
            }

            // Example: cursor 2 and page 5 give distance 3.
            byte[] bytes = this.readPageBytes(page - this.cursor, page);
            // Set before the null check, so a failed read still moves cursor to page.
            this.cursor = page;
            if (bytes == null) {
                return null;
            }

            try {
                text[0] = new String(bytes, "UTF-8");
            } catch (Exception e) {
                return null;
            }

            if (cache) {
                this.cachedPage = text;
            }

            return text;
        } else {
            return null;
        }
    }

    /**
     * Example: with chapterCount 10 this is true from chapterIndex 9 on.
     */
    public final boolean isLastChapter() {
    	if ((this.chapterIndex + 1) >= this.chapterCount) return true;
    	else return false;
    }

    // skips the pages between the cursor and the requested page, then reads that page
    private byte[] readPageBytes(int distance, int page) {
        byte[] bytes = null;
        if (this.dataStream == null) {
            return null;
        } else {
            try {
                // Runs at most twice: a distance of 2 or more first skips the pages in between,
                // then the next pass reads; 0 or 1 reads at once. Example: cursor 2 and page 5
                // skip the end of page 4 minus the end of page 2, then read page 5.
                for (; distance >= 0; distance = 0) {
                    if (--distance <= 0) {
                        // Ranges are inclusive: 1200 to 1499 gives 300 bytes.
                        long size = ((long[])this.pageRanges.elementAt(page - 1))[1] - ((long[])this.pageRanges.elementAt(page - 1))[0] + 1L;
                        if (size < 0L || size > Integer.MAX_VALUE) {
                            throw new IOException();
                        }

                        bytes = new byte[(int)size];
                        this.dataStream.readFully(bytes);
                        return bytes;
                    }

                    long length;
                    // At cursor 0 the stream sits at the start of page 1, so the skip is measured
                    // from that start; otherwise from the end of the cursor's page.
                    if (this.cursor == 0) {
                        length = ((long[])this.pageRanges.elementAt(distance))[0] - ((long[])this.pageRanges.elementAt(0))[0];
                    } else {
                        length = ((long[])this.pageRanges.elementAt(this.cursor + distance - 1))[1] - ((long[])this.pageRanges.elementAt(this.cursor - 1))[1];
                    }

                    this.discardBytes(length);
                }

                return bytes;
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Reads must follow the file layout in order. First chapterCount, five metadata strings, an int,
     * two strings, length-prefixed blocks and two longs. Then each chapter gives a title and its
     * positions, up to the title "§§". With skipContent true the tables stay untouched, so a
     * reopen adds nothing twice.
     */
    public final boolean loadIndex(boolean skipContent) {
        try {
            // No stream was delivered, so a dialog is shown and nothing is read.
            if (this.dataStream == null) {
                MkBookApp.controller.showDialog("抱歉，文件打开失败，请检查程序的权限是否设置为可查阅和编辑。", "", "返回", (byte)9, (byte)10, null);
                return false;
            } else {
                // Read in both modes, so a reopen refreshes chapterCount too.
                this.chapterCount = this.dataStream.readInt();
                int index;
                if (!skipContent) {
                    this.metadata[0] = this.dataStream.readUTF();
                    this.metadata[1] = this.dataStream.readUTF();
                    this.metadata[2] = this.dataStream.readUTF();
                    this.metadata[3] = this.dataStream.readUTF();
                    this.metadata[4] = this.dataStream.readUTF();
                } else {
                    for(index = 0; index < 5; ++index) {
                        this.dataStream.readUTF();
                    }
                }

                // An int and two strings that are read and dropped.
                this.dataStream.readInt();
                index = 0;
                this.dataStream.readUTF();
                this.dataStream.readUTF();

                int blockCount;
                int length;
                int i;
                // Each block is an int length and that many bytes, skipped in both modes.
                for(blockCount = this.dataStream.readInt(); index < blockCount; ++index) {
                    length = this.dataStream.readInt();
                    if (!skipContent) {
                        this.discardBytes(length);
                    } else {
                        this.discardBytes(length);
                    }
                }

                this.dataStream.readLong();
                this.dataStream.readLong();

                String title;
                long[] pageRange = null;

                long[] chapterRange = null;
                // Each chapter's positions give its range from the first and last, and page ranges
                // from consecutive pairs; example: positions a, b, c, d give chapter [a, d] and
                // pages [a, b] and [c, d]. An odd count leaves the last position out of
                // pageRanges, and a count of 0 adds no chapter range.
                for(title = this.dataStream.readUTF(); !title.equals("§§"); title = this.dataStream.readUTF()) {
                    if (!skipContent) {
                        this.chapterTitles.addElement(title);
                        length = this.dataStream.readInt();

                        for(i = 0; i < length; ++i) {
                            long position = this.dataStream.readLong();
                            if (i == 0) {
                                chapterRange = new long[2];
                                chapterRange[0] = position;
                            }

                            if (i == length - 1) {
                                chapterRange[1] = position;
                                this.chapterRanges.addElement(chapterRange);
                            }

                            // positions come in start/end pairs per page
                            if (i % 2 == 0) {
                                pageRange = new long[2];
                                pageRange[0] = position;
                            } else {
                                pageRange[1] = position;
                                this.pageRanges.addElement(pageRange);
                            }
                        }
                    } else {
                        length = this.dataStream.readInt();

                        for(i = 0; i < length; ++i) {
                            this.dataStream.readLong();
                        }
                    }
                }
                
                // A chapter count below 1 shows a dialog and fails before chapterRanges is
                // indexed.
                if ((this.chapterCount -1) < 0) {
                    MkBookApp.controller.showDialog("抱歉，文件打开失败，请检查该文件是否有下载到内容。", "", "返回", (byte)9, (byte)10, null);
                    return false;
                }

                // If no page ends where the last chapter ends, indexedPages keeps its previous
                // value.
                long end = ((long[])this.chapterRanges.elementAt(this.chapterCount - 1))[1];

                for(int page = 0; page < this.pageRanges.size(); ++page) {
                    if (end == ((long[])this.pageRanges.elementAt(page))[1]) {
                        this.indexedPages = page + 1;
                        break;
                    }
                }

                return true;
            }
        } catch (Exception e) {
            MkBookApp.controller.showDialog("打开文件失败! 该文件是损坏的！解析文件出错！", "", "返回", (byte)9, (byte)10, null);
            return false;
        }
    }

    // reads and drops the given number of bytes without holding them all at once
    private void discardBytes(long length) throws IOException {
        if (length < 0L) {
            throw new IOException();
        }

        // Buffer of at most 1024 bytes; readFully throws EOFException when the stream ends early,
        // and a length of 0 reads nothing.
        byte[] chunk = new byte[(int)Math.min(length, 1024L)];
        while (length > 0L) {
            int n = (int)Math.min(length, (long)chunk.length);
            this.dataStream.readFully(chunk, 0, n);
            length -= n;
        }
    }

    /**
     * Ignores null. Keeps the file for reopenStream and close; only status 10 replaces dataStream,
     * others leave it as it was, and every non-null file is passed to the owner.
     */
    public final void deliver(BookFile file) {
        if (file != null) {
            this.book = file;
            switch(file.status) {
                case 10:
                    this.dataStream = new DataInputStream(file.stream);
                    break;
                default:
                    break;
            }

            this.owner.deliver(file);
        }
    }
}
