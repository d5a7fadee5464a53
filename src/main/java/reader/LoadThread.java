package reader;

final class LoadThread extends Thread {
    private final String[] names;
    private final BookReader book;

    LoadThread(BookReader reader, String[] names) {
        this.book = reader;
        this.names = names;
    }

    /**
     * Reads the item list, current item and search position when the thread starts running, not
     * when it is built.
     */
    public final void run() {
        BookReader.runSearch(this.book, this.names, BookReader.getItemList(this.book), this.book.hitExcerpts, BookReader.getSearchPosition(this.book));
    }
}
