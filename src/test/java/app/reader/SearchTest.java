package app.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import midlet.MkBookApp;
import testkit.Phone;

/**
 * J4: search by keyword (the # key opens the server's form; its field's value goes into the
 * submit's "$keyword" parameter, ReaderCanvas.submitForm): a keyword that matches, one that does
 * not, and an empty field; and back from 搜书 opened by # on the offline home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
    }

    /**
     * # opens 搜书 over the offline home; back (the right soft key, or key 3) returns to the home,
     * and there back has nowhere to go.
     */
    @Test
    public void backFromTheSearchOpenedOnTheOfflineHome() {
        Phone.press('#');
        Phone.waitForPage("请输入书名、作者或分类");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("本地看书");
        Phone.press('#');
        Phone.waitForPage("请输入书名、作者或分类");
        Phone.press('3');
        Phone.waitForPage("本地看书");
        // The offline home is the first page: back stays on it.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.pageText(), Phone.pageText().indexOf("本地看书") >= 0);
        // The library opened there goes back to it too, not to the 搜书 page left behind.
        Phone.tapEntry("本地看书");
        Phone.waitFor("the library", testkit.SampleBooks.onShelf());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("本地看书");
    }

    @Test
    public void matchingKeywordOtherKeywordAndEmptyField() throws Exception {
        Phone.focusEntry("网上看书");
        Phone.openOnlineHome();
        search("唐诗");
        Phone.waitForPage("“唐诗”共找到1本书");
        assertTrue(Phone.pageText().indexOf("《唐诗一束》 李白 杜甫 等") >= 0);

        search("红楼梦");
        Phone.waitForPage("“红楼梦”共找到0本书");
        assertFalse(Phone.pageText().indexOf("《") >= 0);

        search("");
        Phone.waitFor("the server's notice", Phone.popupShows("请输入要搜索的书名或作者"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MkBookApp.controller.isPopupOpen());
        assertTrue("the form stays", Phone.pageText().indexOf("请输入书名、作者或分类") >= 0);
    }

    private static void search(String keyword) {
        Phone.press('#');
        Phone.waitForPage("请输入书名、作者或分类");
        Phone.focusField("keyword");
        Phone.press(Phone.FIRE);
        Phone.enterText(keyword);
        Phone.focusEntry("搜索");
        Phone.press(Phone.FIRE);
    }
}
