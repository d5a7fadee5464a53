package app.ui.menu;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.cache.PageCache;
import testkit.Phone;

/**
 * J17: the exit icon saves the current page ("PageData"), and the next start, in a JVM of its
 * own, shows it again.
 */
public class ExitTest {

    @Test
    public void exitSavesTheCategoryPageAndTheNextStartShowsIt() throws Exception {
        Phone.startAtHome();
        Phone.openOnlineHome();
        Phone.focusEntry("分类");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("古文（1本）");
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(11);
        String second = Phone.runInNewJvm(SecondStart.class.getName());
        assertTrue(second, second.indexOf("restored: 分类") >= 0);
        assertTrue(second, second.indexOf("search shown") >= 0);
        // The exit after that restored start saved the page it left.
        String third = Phone.runInNewJvm(ThirdStart.class.getName());
        assertTrue(third, third.indexOf("restored: search") >= 0);
    }

    /**
     * Answers the notice, closes the registration form an online start shows over the page that
     * comes up, prints that page, and prints the page the # key (search) brings: a page of the
     * restored one's level, which must join the tree beside it.
     */
    public static class SecondStart {
        public static void main(String[] args) {
            try {
                Phone.startKeepingPhone();
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForAfterRegistration("古文（1本）");
                System.out.println("restored: " + PageCache.getInstance().getCurrent().getTitle());
                Phone.press('#');
                Phone.waitForPage("请输入书名、作者或分类");
                System.out.println("search shown");
                Phone.press(Phone.LEFT_SOFT);
                Phone.tapMenuIcon(11);
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }

    /**
     * Answers the notice, closes the registration form if it comes over the page, and prints
     * whether the search page the second start left comes up.
     */
    public static class ThirdStart {
        public static void main(String[] args) {
            try {
                Phone.startKeepingPhone();
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForAfterRegistration("请输入书名、作者或分类");
                System.out.println("restored: search");
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }
}
