package testkit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import app.download.ChapterDownload;
import app.download.DownloadWriter;

/**
 * The sample books of the local library. The TXT and UMD files are made by tools/make_books.py
 * into src/test/resources/books/ (on the classpath as books/); the 3GTXT book is written on the
 * phone by the app's own DownloadWriter, fed the way a whole-book download feeds it: the header,
 * the GB2312 catalogue "title§start,end\r\n", then each text file gzipped.
 */
public final class SampleBooks {

    public static final String GB2312_TXT = "古文选读.txt";
    public static final String UTF8_TXT = "古文诗词合集.txt";
    public static final String UMD_TEXT = "论语摘抄.umd";
    public static final String UMD_COMIC = "漫画.umd";
    public static final String GTXT = "诗文合集-全本.3gtxt";

    private static final String[] FILES = {GB2312_TXT, UTF8_TXT, UMD_TEXT, UMD_COMIC};

    /** The current page's title (the local lists show theirs with the page count). */
    public static String title() {
        app.cache.MenuNode page = app.cache.PageCache.getInstance().getCurrent();
        return page == null ? "" : page.getTitle();
    }

    /** The shelf 我的书库 shows. */
    public static Phone.Condition onShelf() {
        return new Phone.Condition() {
            public boolean holds() {
                return title().startsWith("我的书库");
            }
        };
    }

    /** On a phone just started: past the notice, then 本地看书 on the home page. */
    public static void openLibrary() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage("本地看书");
        Phone.focusEntry("本地看书");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the library", onShelf());
    }

    /** From an open book, opens its chapter list (toolbar 520) and the chapter with this title. */
    public static void jumpToChapter(final String chapter) {
        Phone.tapToolbarButton(520);
        Phone.waitForPage(chapter);
        focus(chapter);
        Phone.press(Phone.FIRE);
        Phone.waitFor(chapter, new Phone.Condition() {
            public boolean holds() {
                return Phone.shownRows().startsWith(chapter + "\n");
            }
        });
    }

    /** Moves the focus (DOWN, then UP) to the list entry whose title is exactly this. */
    public static void focus(String title) {
        for (int key = 0; key < 2; key++) {
            for (int i = 0; i < 30; i++) {
                app.cache.MenuNode page = app.cache.PageCache.getInstance().getCurrent();
                Object item = page.focusIndex >= 0 && page.focusIndex < page.getTags().size() ? page.getTags().get(page.focusIndex) : null;
                if (item instanceof app.model.MenuItem && ((app.model.MenuItem) item).titleText.trim().equals(title)) {
                    return;
                }
                Phone.press(key == 0 ? Phone.DOWN : Phone.UP);
            }
        }
        throw new AssertionError("no entry " + title + " on the page:\n" + Phone.pageText());
    }

    /** On a local list: opens the book of that file name, and waits for its text. */
    public static void openBook(String file) {
        focus(file);
        Phone.press(Phone.FIRE);
        final String name = file.substring(0, file.lastIndexOf('.'));
        Phone.waitFor("the book", new Phone.Condition() {
            public boolean holds() {
                return title().startsWith(name + "(") && Phone.shownRows().length() > 0;
            }
        });
    }

    /** Back (the right soft key) until the shelf shows. */
    public static void backToShelf() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the shelf", onShelf());
    }

    /** On the library: the toolbar's scan button, then the scan's end (its dialog closed). */
    public static void scanPhone() {
        Phone.tapToolbarButton(576);
        Phone.waitFor("the end of the scan", Phone.popupShows("扫描完毕！"));
        Phone.press(Phone.RIGHT_SOFT);
    }

    /** Copies the TXT and UMD samples into the folder. */
    public static void layInto(File dir) throws Exception {
        dir.mkdirs();
        for (int i = 0; i < FILES.length; i++) {
            InputStream in = SampleBooks.class.getResourceAsStream("/books/" + FILES[i]);
            FileOutputStream out = new FileOutputStream(new File(dir, FILES[i]));
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        }
    }

    /**
     * Writes GTXT into the phone folder folderUrl ("file:///c/"), from the stand-in's texts of
     * 古文选读, 唐诗一束 and 论语摘抄 joined into one book, through DownloadWriter. The app must be running.
     */
    public static void write3gtxt(String folderUrl) throws Exception {
        write3gtxt(folderUrl, GTXT, new String[] {"book1001.txt", "book1002.txt", "book1003.txt"});
    }

    /** Writes the book file (a name "书名-全本.3gtxt") from these stand-in texts, as write3gtxt does. */
    public static void write3gtxt(String folderUrl, String file, String[] sources) throws Exception {
        List<String> chapters = new ArrayList<String>();
        for (int i = 0; i < sources.length; i++) {
            readChapters(sources[i], chapters);
        }
        // The download files: whole chapters joined until a file holds at least 2501 bytes, a
        // shorter rest joining the last file (the writer counts a unit per 2500 bytes written, the
        // reader a chapter per unit).
        List<String> files = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        String name = file.substring(0, file.indexOf('-'));
        String text = "《" + name + "》§作者：佚名§§";
        for (int i = 0; i < chapters.size(); i++) {
            if (text.length() == 0 || i == 0) {
                titles.add(chapters.get(i).substring(0, chapters.get(i).indexOf('\u00a7')));
            }
            text += chapters.get(i);
            if (text.getBytes("UTF-8").length >= 2501) {
                files.add(text);
                text = "";
            }
        }
        if (text.length() > 0) {
            files.set(files.size() - 1, files.get(files.size() - 1) + text);
            titles.remove(titles.size() - 1);
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        out.writeUTF(name);
        out.writeUTF("佚名");
        out.writeUTF("全本");
        out.writeUTF("1");
        out.writeUTF("");
        out.writeInt(files.size());
        out.writeUTF("http://reader.example:80/book30/down/9/00001.txt");
        out.writeUTF("http://reader.example:80/book30/down/9/catalog.txt");
        out.writeInt(0);
        StringBuffer catalog = new StringBuffer();
        long start = 0;
        for (int i = 0; i < files.size(); i++) {
            long end = start + files.get(i).getBytes("UTF-8").length - 1;
            catalog.append(titles.get(i)).append('\u00a7').append(start).append(',').append(end).append("\r\n");
            start = end + 1;
        }
        ChapterDownload task = new ChapterDownload("", file.substring(0, file.lastIndexOf('.')), folderUrl,
                files.size(), 0, 0, 0, 0L, "", 0, false, "", false);
        DownloadWriter writer = new DownloadWriter(task, null, head.toByteArray());
        writer.enqueue(catalog.toString().getBytes("GB2312"), new Integer(1));
        for (int i = 0; i < files.size(); i++) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(files.get(i).getBytes("UTF-8"));
            gzip.close();
            writer.enqueue(zipped.toByteArray(), new Integer(0));
        }
        writer.setFinished(true);
        long until = System.currentTimeMillis() + 20000;
        while (!writer.isReady() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        writer.stop();
    }

    /**
     * The chapters of a stand-in book (stubs/data), as "第N章　name§　　paragraph§...§": the 3GTXT
     * reader breaks lines at '§', as the content service's texts do.
     */
    private static void readChapters(String name, List<String> chapters) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                SampleBooks.class.getResourceAsStream("/stubdata/" + name), "UTF-8"));
        StringBuffer chapter = null;
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith("## ")) {
                if (chapter != null) {
                    chapters.add(chapter.append('\u00a7').toString());
                }
                String[] numerals = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二", "十三", "十四"};
                chapter = new StringBuffer("第").append(numerals[chapters.size()]).append("章\u3000")
                        .append(line.substring(line.indexOf('\u3000') + 1)).append('\u00a7');
            } else if (chapter != null && line.length() > 0) {
                chapter.append("\u3000\u3000").append(line).append('\u00a7');
            }
        }
        chapters.add(chapter.append('\u00a7').toString());
        in.close();
    }

    /**
     * Writes the 3GTXT sample into the folder given (for the run's phone, next to the other
     * samples): it starts the app on a scratch phone, lets DownloadWriter write the book there and
     * copies it out.
     */
    public static void main(String[] args) throws Exception {
        Phone.start();
        write3gtxt("file:///c/");
        File made = new File(Phone.phoneRoot("c"), GTXT);
        java.nio.file.Files.copy(made.toPath(), new File(args[0], GTXT).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.exit(0);
    }
}
