package app.ui.splash;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import midlet.MkBookApp;
import testkit.Phone;

/** J1: the start-up notice's two answers and what the next start makes of them. */
public class NoticeTest {

    @Test
    public void okKeepsTheNoticeAndHideTurnsItOffForLaterStarts() throws Exception {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage("本地看书");
        String second = Phone.runInNewJvm(HideOnSecondStart.class.getName());
        assertTrue(second, second.indexOf("notice shown: true") >= 0);
        assertTrue(second, second.indexOf("hidden, home shown") >= 0);
        String third = Phone.runInNewJvm(ThirdStart.class.getName());
        assertTrue(third, third.indexOf("home shown without a key") >= 0);
    }

    /** Finds the notice, answers it with 不再提示 (the right soft key) and reaches the home page. */
    public static class HideOnSecondStart {
        public static void main(String[] args) throws Exception {
            try {
                Phone.startKeepingPhone();
                Thread.sleep(1000);
                System.out.println("notice shown: " + MkBookApp.controller.isWaitViewOpen());
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitForPage("本地看书");
                System.out.println("hidden, home shown");
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }

    /** Presses nothing: the home page must come on its own. */
    public static class ThirdStart {
        public static void main(String[] args) throws Exception {
            try {
                Phone.startKeepingPhone();
                Phone.waitForPage("本地看书");
                System.out.println("home shown without a key");
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }
}
