package app.reader4;

import app.reader2.BookFile;

final class LoadThread extends Thread {

    private final BookFile book;
    private final BookReader reader;

    LoadThread(BookReader reader, BookFile book) {
        this.reader = reader;
        this.book = book;
    }

    /**
     * Builds or reads the page index off the caller's thread, then passes the book to deliver.
     */
    public final void run() {
        reader.loadIndex();
        BookReader.contextOf(this.reader).deliver(book);
    }
}
