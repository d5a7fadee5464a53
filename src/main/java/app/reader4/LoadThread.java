package app.reader4;

import app.reader2.BookFile;

final class LoadThread extends Thread {

    private final BookFile book;
    private final BookReader loader;

    LoadThread(BookReader loader, BookFile book) {
        this.loader = loader;
        this.book = book;
    }

    /**
     * Builds or reads the page index off the caller's thread, then passes the book to deliver.
     */
    public final void run() {
        loader.loadIndex();
        BookReader.getInstanceOf(this.loader).deliver(book);
    }
}
