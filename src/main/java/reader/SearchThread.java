package reader;

final class SearchThread extends Thread {
    private final String[] terms;
    private final BookReader reader;

    SearchThread(BookReader reader, String[] terms) {
        this.reader = reader;
        this.terms = terms;
    }

    /**
     * Reads the hit positions, hit excerpts and search chapter when the thread starts running, not
     * when it is built.
     */
    public final void run() {
        BookReader.runSearch(this.reader, this.terms, BookReader.getHitPositions(this.reader), this.reader.hitExcerpts, BookReader.getSearchChapter(this.reader));
    }
}
