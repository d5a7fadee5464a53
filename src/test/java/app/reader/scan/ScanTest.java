package app.reader.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Phone;
import testkit.SampleBooks;

/**
 * J13: the phone's folders browsed from "我的手机" and their books added to the shelf, then the
 * scan of the whole phone (the toolbar's scan button, code 576) with its counts. One phone, in
 * name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScanTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        SampleBooks.layInto(Phone.phoneRoot("c"));
        SampleBooks.write3gtxt("file:///c/");
        new File(Phone.phoneRoot("c"), "书架/空").mkdirs();
        SampleBooks.openLibrary();
    }

    @Test
    public void a_browseFoldersThenAddTheirBooks() {
        assertTrue(Phone.pageText().indexOf("您的书库还没有任何书籍") >= 0);
        openFolderC();
        String c = Phone.pageText();
        assertTrue(c, c.startsWith("c/\n"));
        assertTrue(c, c.indexOf("古文选读.txt\n") > 0 && c.indexOf("论语摘抄.umd\n") > 0 && c.indexOf("诗文合集-全本.3gtxt\n") > 0);
        Phone.focusEntry("书架");
        Phone.press(Phone.FIRE);
        Phone.focusEntry("空");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("文件夹是空的！");
        assertTrue(Phone.pageText().startsWith("c/书架/空/\n"));
        Phone.focusEntry("返回上一级");
        Phone.press(Phone.FIRE);
        Phone.focusEntry("返回上一级");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("古文选读.txt");
        // The folder's books go to the shelf (the toolbar's findBook button on this page).
        Phone.tapToolbarButton(574);
        Phone.waitFor("the shelf", Phone.pageShows("漫画.umd"));
        assertTrue(SampleBooks.title().startsWith("我的书库"));
        assertEquals("论语摘抄.umd\n漫画.umd\n诗文合集-全本.3gtxt\n古文诗词合集.txt\n古文选读.txt\n", Phone.pageText());
    }

    @Test
    public void b_scanThePhone() {
        new File(Phone.phoneRoot("c"), "古文选读.txt").renameTo(new File(Phone.phoneRoot("c"), "书架/古文选读二.txt"));
        Phone.tapToolbarButton(576);
        Phone.waitFor("the end of the scan", Phone.popupShows("扫描完毕！"));
        assertTrue(Phone.popupText(), Phone.popupText().indexOf("已发现文件：5") >= 0);
        // The folders c/, c/书架/ and c/书架/空/, not the files.
        assertTrue(Phone.popupText(), Phone.popupText().indexOf("已扫描目录：3") >= 0);
        Phone.press(Phone.RIGHT_SOFT);
        // Found again, the books already on the shelf are not doubled; the moved one is added.
        String shelf = Phone.pageText();
        assertEquals(shelf, 6, shelf.split("\n").length);
        assertTrue(shelf, shelf.indexOf("古文选读二.txt") >= 0);
    }

    @Test
    public void c_openABookInTheFolders() {
        openFolderC();
        SampleBooks.openBook(SampleBooks.UMD_TEXT);
        assertTrue(Phone.shownRows(), Phone.shownRows().startsWith("第一章　学而\n"));
    }

    /** A book on the shelf, opened from the folders, opens at the place the shelf keeps for it. */
    @Test
    public void d_aShelfBookFromTheFoldersOpensAtItsPlace() {
        SampleBooks.backToShelf();
        SampleBooks.openBook(SampleBooks.UTF8_TXT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        String place = Phone.shownRows();
        SampleBooks.backToShelf();
        openFolderC();
        SampleBooks.openBook(SampleBooks.UTF8_TXT);
        assertEquals(place, Phone.shownRows());
    }

    /** 我的手机 (the toolbar's button 575), then its folder c/. */
    private static void openFolderC() {
        Phone.tapToolbarButton(575);
        Phone.waitForPage("我的手机");
        Phone.focusEntry("/c/");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("返回上一级");
    }
}
