package app.book.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.cache.MenuNode;
import app.core.AppConfig;
import app.cache.PageCache;
import app.model.TextBuffer;
import app.ui.menu.MenuCommandHandler;
import app.util.ScreenSwitcher;
import testkit.Phone;

/**
 * J4, J5: from the online home through a category to a book, then its first two chapters: screen
 * turns, the next chapter (menu code 1, fetched ahead while the first was read) and the directory
 * (code 3), then the book's page (code 77). The bookbag: the server's notice after 放入书包 opens the bag, and back (the right soft
 * key) steps through the pages visited. A long press switches full and half screen. A long chapter
 * sent in segments. The tests run in name order on one phone, each from the page the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineReadingTest {

    private static final String CHAPTER_2 = "na=Book_Page&bookid=1001&p=2&";

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
        Phone.openOnlineHome();
    }

    @Test
    public void a_categoryToABookAndItsFirstTwoChapters() throws Exception {
        Phone.focusEntry("分类");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("古文（1本）");
        Phone.focusEntry("古文（1本）");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("《古文选读》 陶渊明");
        Phone.focusEntry("《古文选读》");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("简介：");
        Phone.focusEntry("开始阅读");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the chapter laid out", new Phone.Condition() {
            public boolean holds() {
                return firstRow() != null;
            }
        });
        assertEquals("第一章　桃花源记", PageCache.getInstance().getCurrent().getTitle());

        String top = firstRow();
        assertTrue(top, top.indexOf("晋太元中") >= 0);
        Phone.press(Phone.RIGHT);
        assertFalse("the next screen of text", firstRow().equals(top));
        Phone.press(Phone.LEFT);
        assertEquals(top, firstRow());

        Phone.waitFor("chapter 2 fetched ahead", new Phone.Condition() {
            public boolean holds() {
                return requests(CHAPTER_2) == 1;
            }
        });
        MenuCommandHandler.getInstance().executeMenuAction(1);
        Phone.waitForPage("山不在高");
        assertEquals("第二章　陋室铭", PageCache.getInstance().getCurrent().getTitle());
        assertEquals("shown from what was fetched ahead", 1, requests(CHAPTER_2));

        MenuCommandHandler.getInstance().executeMenuAction(3);
        Phone.waitForPage("第六章　师说");
        MenuCommandHandler.getInstance().executeMenuAction(77);
        Phone.waitForPage("简介：选录桃花源记");
    }

    @Test
    public void ab_longPressSwitchesFullAndHalfScreen() {
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
        assertEquals(1, AppConfig.colorMode);
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
        assertEquals(0, AppConfig.colorMode);
    }

    @Test
    public void b_bookbagAndBack() throws Exception {
        MenuCommandHandler.getInstance().executeMenuAction(4);
        Phone.waitForPage("新书上架");
        Phone.focusEntry("《论语摘抄》");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("简介：");
        Phone.focusEntry("放入书包");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the server's notice", Phone.popupShows("《论语摘抄》已放入书包"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("《论语摘抄》 孔子弟子");
        assertEquals("我的书包", PageCache.getInstance().getCurrent().getTitle());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("简介：");
        assertEquals("论语摘抄", PageCache.getInstance().getCurrent().getTitle());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("新书上架");
    }

    /**
     * A chapter of more paragraphs than one segment holds comes with its first segment's text and
     * the others empty; the app fetches those apart, and screen turns read on through them to the
     * chapter's end.
     */
    @Test
    public void c_aLongChapterReadsToItsEnd() throws Exception {
        Phone.waitForPage("新书上架");
        Phone.focusEntry("《论语续抄》");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("简介：");
        Phone.focusEntry("开始阅读");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("岁寒，然后知松柏之后凋也");
        // Page turns, each given the time its segment takes to come.
        Phone.waitFor("the chapter's last line", new Phone.Condition() {
            public boolean holds() {
                if (Phone.shownRows().indexOf("己所不欲，勿施于人。") >= 0) {
                    return true;
                }
                Phone.press(Phone.RIGHT);
                return false;
            }
        });
        assertEquals(1, requests("bookid=1004&p=1&lS=20&"));
    }

    /** The first row of the chapter text on screen, null until it is laid out. */
    private static String firstRow() {
        MenuNode page = PageCache.getInstance().getCurrent();
        for (int i = 0; i < page.getTags().size(); i++) {
            if (page.getTags().get(i) instanceof TextBuffer && ((TextBuffer) page.getTags().get(i)).ranges != null) {
                TextBuffer text = (TextBuffer) page.getTags().get(i);
                return text.text.substring(text.ranges[text.rowCount][0], text.ranges[text.rowCount][1]);
            }
        }
        return null;
    }

    private static int requests(String part) {
        int n = 0;
        for (int i = 0; i < Phone.server.requests.size(); i++) {
            if (((String) Phone.server.requests.get(i)).indexOf(part) >= 0) {
                n++;
            }
        }
        return n;
    }
}
