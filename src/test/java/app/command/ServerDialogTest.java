package app.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.cache.PageCache;
import midlet.MkBookApp;
import testkit.Phone;

/**
 * J11: dialogs the server sends in place of a page (mode 2), one per type, each from a line of the
 * stand-in's stubs/data/dialogs.txt naming a page linked from the online home, and the action of
 * its button. The tests run in name order on one phone; the last ones end the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerDialogTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
        Phone.openOnlineHome();
    }

    /** Type 5 (排行): 确定 asks for the page again, which comes this time. */
    @Test
    public void a_busyNoticeOkAsksForThePageAgain() throws Exception {
        open("排行", "服务器忙");
        Phone.press(Phone.RIGHT_SOFT); // 确定
        Phone.waitForPage("人在读");
        assertEquals("排行", PageCache.getInstance().getCurrent().getTitle());
        assertEquals(2, Phone.requests("na=paihang1_Page"));
        // Taps follow the page's links again after the notice.
        Phone.tapEntry("返回首页");
        Phone.waitForPage("新书上架");
    }

    /** Type 3 (公告): 拨打 hands the number to the phone. */
    @Test
    public void b_callNoticeDialsTheNumber() throws Exception {
        open("公告", "客服电话");
        Phone.press(Phone.LEFT_SOFT); // 拨打
        assertTrue(Phone.platformRequests.toString(), Phone.platformRequests.contains("tel:00000000"));
        assertFalse(MkBookApp.controller.isPopupOpen());
    }

    /** Type 6 (精品导读): 取消 keeps this version and asks for the page again. */
    @Test
    public void c_optionalUpdateCancelShowsThePage() throws Exception {
        open("精品导读", "发现新版本");
        Phone.press(Phone.RIGHT_SOFT); // 取消
        Phone.waitForPage("千百年来引人神往");
        assertEquals("精品导读", PageCache.getInstance().getCurrent().getTitle());
        assertFalse(Phone.platformRequests.contains("http://reader.example/update/reader.jad"));
    }

    /** Type 4 (每日一书), on the next start in a JVM of its own: 退出 ends the app. */
    @Test
    public void d_serviceStoppedExitEndsTheApp() throws Exception {
        String out = Phone.runInNewJvm(ExitOnStop.class.getName());
        assertTrue(out, out.indexOf("dialog: 书城正在维护") >= 0);
        assertTrue(out, out.indexOf("ended: true") >= 0);
    }

    /** Type 1 (书目): 更新 hands the new version's link to the phone and ends the app. */
    @Test
    public void e_forcedUpdateHandsTheLinkAndEndsTheApp() throws Exception {
        open("书目", "请更新到新版本");
        Phone.press(Phone.LEFT_SOFT); // 更新
        Phone.waitFor("the link handed to the phone", new Phone.Condition() {
            public boolean holds() {
                return Phone.platformRequests.contains("http://reader.example/update/reader.jad");
            }
        });
        Phone.waitFor("the app ended", ended());
    }

    /** A start on the same phone: to the online home, then 每日一书 and its 退出. */
    public static class ExitOnStop {
        public static void main(String[] args) {
            try {
                Phone.startKeepingPhone();
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForPage("网上看书");
                Phone.openOnlineHome();
                open("每日一书", "书城正在维护");
                System.out.println("dialog: " + Phone.popupText());
                Phone.press(Phone.RIGHT_SOFT); // 退出
                Phone.waitFor("the app ended", ended());
                System.out.println("ended: true");
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }

    /** Follows the home page's entry and waits for the dialog showing text. */
    static void open(String entry, String text) {
        if (Phone.pageText().indexOf("新书上架") < 0) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitForPage("新书上架");
        // The home page keeps the focus it had: up to its first entry, then down to this one.
        for (int last = -2; last != PageCache.getInstance().getCurrent().focusIndex; ) {
            last = PageCache.getInstance().getCurrent().focusIndex;
            Phone.press(Phone.UP);
        }
        Phone.focusEntry(entry);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the dialog " + text, Phone.popupShows(text));
    }

    static Phone.Condition ended() {
        return new Phone.Condition() {
            public boolean holds() {
                org.microemu.MIDletContext context = org.microemu.MIDletBridge.getMIDletContext();
                return context == null || context.getMIDlet() != MkBookApp.instance;
            }
        };
    }
}
