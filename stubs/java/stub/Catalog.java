package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of a stand-in for the app's online content server (not the real service): the small
 * catalogue it serves, read from the plain-text files in stubs/data (books.txt and one file per
 * book), and the dialogs it sends in place of pages (dialogs.txt). On the test classpath those
 * files sit under stubdata/; run from the repository root they are read from stubs/data.
 */
final class Catalog {

    static final class Book {
        int id;
        int category;
        int rank;
        String title = "";
        String author = "";
        String intro = "";
        String pick = "";
        final List<String> chapterTitles = new ArrayList<String>();
        /** One entry per chapter: its paragraphs. */
        final List<List<String>> chapters = new ArrayList<List<String>>();
    }

    final List<Integer> categoryIds = new ArrayList<Integer>();
    final List<String> categoryNames = new ArrayList<String>();
    final List<Book> books = new ArrayList<Book>();
    /** The lines of dialogs.txt: {page, times, type, message, link}. */
    final List<String[]> dialogs = new ArrayList<String[]>();

    /**
     * dir null: the classpath's stubdata/ if it is there, else the folder stubs/data.
     */
    static Catalog load(String dir) throws IOException {
        if (dir == null && Catalog.class.getResource("/stubdata/books.txt") == null) {
            dir = "stubs/data";
        }
        Catalog catalog = new Catalog();
        for (String line : readLines(dir, "books.txt")) {
            String[] f = line.split("\\|");
            if (f[0].equals("category")) {
                catalog.categoryIds.add(Integer.valueOf(f[1]));
                catalog.categoryNames.add(f[2]);
            } else if (f[0].equals("book")) {
                Book book = readBook(readLines(dir, f[2]));
                book.id = Integer.parseInt(f[1]);
                catalog.books.add(book);
            }
        }
        for (String line : readLines(dir, "dialogs.txt")) {
            String[] f = line.split("\\|", 5);
            catalog.dialogs.add(new String[] {f[0], f[1], f[2], f[3], f.length > 4 ? f[4] : ""});
        }
        return catalog;
    }

    private static Book readBook(List<String> lines) {
        Book book = new Book();
        for (String line : lines) {
            if (line.startsWith("## ")) {
                book.chapterTitles.add(line.substring(3).trim());
                book.chapters.add(new ArrayList<String>());
            } else if (!book.chapters.isEmpty()) {
                book.chapters.get(book.chapters.size() - 1).add(line);
            } else {
                int eq = line.indexOf('=');
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1);
                if (key.equals("title")) book.title = value;
                else if (key.equals("author")) book.author = value;
                else if (key.equals("category")) book.category = Integer.parseInt(value);
                else if (key.equals("rank")) book.rank = Integer.parseInt(value);
                else if (key.equals("intro")) book.intro = value;
                else if (key.equals("pick")) book.pick = value;
            }
        }
        return book;
    }

    /** Non-empty lines that are not "#" comments ("## " chapter lines are kept). */
    private static List<String> readLines(String dir, String name) throws IOException {
        InputStream in = dir == null ? Catalog.class.getResourceAsStream("/stubdata/" + name)
                : new FileInputStream(new File(dir, name));
        if (in == null) {
            throw new IOException("stand-in data file missing: " + name);
        }
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && (!line.startsWith("#") || line.startsWith("## "))) {
                    lines.add(line);
                }
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    Book book(int id) {
        for (Book book : books) {
            if (book.id == id) {
                return book;
            }
        }
        return null;
    }

    String categoryName(int id) {
        int i = categoryIds.indexOf(Integer.valueOf(id));
        return i == -1 ? "" : categoryNames.get(i);
    }
}
