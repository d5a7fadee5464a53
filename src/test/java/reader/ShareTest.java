package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import midlet.MkBookApp;

import testkit.Phone;
import testkit.SampleBooks;

/**
 * J16: the installer files found on the phone (the function menu's icon 101 on the library),
 * listed without the other files; leaving the list, scans fill the shelf again. One phone, in name
 * order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        SampleBooks.layInto(Phone.phoneRoot("c"));
        SampleBooks.openLibrary();
    }

    static void listInstallers() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(101);
        Phone.waitFor("the end of the scan", Phone.popupShows("扫描完毕！"));
    }

    @Test
    public void a_installerFilesListed() throws Exception {
        listInstallers();
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(SampleBooks.title().startsWith("安装文件列表"));
        assertTrue(Phone.pageText(), Phone.pageText().indexOf("当前列表为空！") >= 0);

        String[] names = {"GGBookReader.jar", "ggbook.jad", "其他.jar"};
        for (int i = 0; i < names.length; i++) {
            FileOutputStream out = new FileOutputStream(new File(Phone.phoneRoot("e"), names[i]));
            out.write(new byte[2048]);
            out.close();
        }
        SampleBooks.backToShelf();
        listInstallers();
        assertTrue(Phone.popupText(), Phone.popupText().indexOf("已发现文件：2") >= 0);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("ggbook.jad\nGGBookReader.jar\n", Phone.pageText());

        SampleBooks.backToShelf();
        SampleBooks.scanPhone();
        assertEquals("论语摘抄.umd\n漫画.umd\n古文诗词合集.txt\n古文选读.txt\n", Phone.pageText());
    }

    /** Opened from a book's bookmark list: back returns to the book with its bar, and ends the list's mode. */
    @Test
    public void b_backToAnOpenBook() throws Exception {
        SampleBooks.openBook("古文选读.txt");
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(312);
        Phone.waitForPage("当前书签列表为空！");
        listInstallers();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the book", Phone.pageShows("《古文选读》"));
        app.ui.timebar.TimeProgressBar bar = MkBookApp.controller.getBookReader().progressBar;
        assertTrue("the progress bar and its clock", bar.isVisible() && bar.enabled);

        // The shelf opens its books again, and its scan lists them.
        SampleBooks.backToShelf();
        SampleBooks.openBook("古文选读.txt");
        SampleBooks.backToShelf();
        SampleBooks.scanPhone();
        assertEquals("论语摘抄.umd\n漫画.umd\n古文诗词合集.txt\n古文选读.txt\n", Phone.pageText());
    }

    /**
     * The list's left toolbar button asks the service for its book list, and leaves the local
     * reader and the list's mode: back works there, and 本地看书 shows the shelf in pages again.
     */
    @Test
    public void c_leftToolbarButtonOpensTheBookList() throws Exception {
        for (int i = 1; i <= 7; i++) {
            new FileOutputStream(new File(Phone.phoneRoot("c"), "书" + i + ".txt")).close();
        }
        // The stand-in answers the first request for the list with an update dialog that ends the app.
        new java.net.URL(app.core.AppConfig.listUrl).openStream().close();
        listInstallers();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.tapToolbarButton(102);
        Phone.waitForPage("《唐诗一束》");
        assertEquals(2, Phone.requests("funid=10"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("本地看书");
        Phone.focusEntry("本地看书");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the library", SampleBooks.onShelf());
        SampleBooks.scanPhone();
        assertTrue(SampleBooks.title(), SampleBooks.title().endsWith("1 / 2"));
    }
}
