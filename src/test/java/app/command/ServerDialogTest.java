package app.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.cache.PageCache;
import app.ui.menu.MenuCommandHandler;
import midlet.MkBookApp;
import store.RecordStore2;
import testkit.Phone;

/**
 * J11: dialogs the server sends in place of a page (mode 2), and their buttons: 确定 of a busy
 * notice asks for the page again, 拨打 hands the number to the phone, 更新 hands the link to the
 * phone and closes the app.
 */
public class ServerDialogTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
        Phone.openOnlineHome();
    }

    @Test
    public void busyNoticeThenDialThenUpdate() throws Exception {
        Phone.server.dialog = new String[] {"服务器忙，请稍候再试！", "5", ""};
        Phone.focusEntry("分类");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the busy notice", Phone.popupShows("服务器忙"));
        Phone.server.dialog = null;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("古文（1本）");
        // Taps follow the page's links again after the notice.
        tapEntry("古文（1本）");
        Phone.waitForPage("《古文选读》");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("古文（1本）");

        Phone.server.dialog = new String[] {"客服电话：000-00000000", "3", "00000000"};
        MenuCommandHandler.getInstance().executeMenuAction(90);
        Phone.waitFor("the call notice", Phone.popupShows("客服电话"));
        Phone.server.dialog = null;
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.platformRequests.toString(), Phone.platformRequests.contains("tel:00000000"));
        assertFalse(MkBookApp.controller.isPopupOpen());
        assertEquals("分类", PageCache.getInstance().getCurrent().getTitle());

        Phone.server.dialog = new String[] {"请更新到新版本！", "1", "http://reader.example/new.jad"};
        MenuCommandHandler.getInstance().executeMenuAction(4);
        Phone.waitFor("the update notice", Phone.popupShows("请更新到新版本"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the link handed to the phone", new Phone.Condition() {
            public boolean holds() {
                return Phone.platformRequests.contains("http://reader.example/new.jad");
            }
        });
        assertTrue("the app closed, saving its page", RecordStore2.load("PageData") != null);
    }

    /** Taps the middle of the current page's entry that shows text. */
    static void tapEntry(String text) {
        app.reader.page.BookPageView view = MkBookApp.controller.bookView.page;
        app.cache.MenuNode page = PageCache.getInstance().getCurrent();
        for (int i = 0; i < page.getTags().size(); i++) {
            app.model.Item item = (app.model.Item) page.getTags().get(i);
            if (item instanceof app.model.MenuItem && ((app.model.MenuItem) item).titleText.indexOf(text) >= 0
                    || item instanceof app.model.TextNode && String.valueOf(((app.model.TextNode) item).text).indexOf(text) >= 0) {
                Phone.tap(8 + item.x + item.width / 2, MkBookApp.controller.bookView.y + view.y + item.y - page.selStart + item.height / 2);
                return;
            }
        }
        throw new AssertionError("no entry " + text + " on the page:\n" + Phone.pageText());
    }
}
