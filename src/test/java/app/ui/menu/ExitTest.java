package app.ui.menu;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.cache.PageCache;
import testkit.Phone;
import testkit.SampleBooks;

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
        // Each exit adds the day's counters to those the start read back.
        assertTrue(third, third.indexOf("dated counters: 2") >= 0);
    }

    /**
     * 首页, 公告, 首页 again and 分类, then the exit: the next start shows 分类, and back walks the
     * saved pages in the order they were saved, then leaves the first for the offline home.
     */
    @Test
    public void exitAfterAPageVisitedTwiceRestoresTheHistoryInOrder() throws Exception {
        String first = Phone.runInNewJvm(RevisitAndExit.class.getName());
        String second = Phone.runInNewJvm(WalkBackStart.class.getName());
        assertTrue(first + second, second.indexOf("back to: 首页, 公告, 首页, GGBOOK") >= 0);
    }

    /** Exit on 首页 after 分类, 古文 and back twice: the next start shows 首页 (the page current at the exit). */
    @Test
    public void exitOnAPageNotStoredRestoresTheCurrentOne() throws Exception {
        Phone.runInNewJvm(BackToHomeAndExit.class.getName());
        String second = Phone.runInNewJvm(HomeStart.class.getName());
        assertTrue(second, second.indexOf("restored: 首页") >= 0);
    }

    /**
     * Exit from the shelf after a book was read keeps the online page that was current; exit with
     * a book open brings the library back, and back walks the saved pages to the offline home.
     */
    @Test
    public void exitFromTheShelfAndFromABookOpen() throws Exception {
        Phone.runInNewJvm(ExitFromTheShelf.class.getName());
        String second = Phone.runInNewJvm(HomeStartThenExitFromABook.class.getName());
        assertTrue(second, second.indexOf("restored: 首页") >= 0);
        String third = Phone.runInNewJvm(ShelfStart.class.getName());
        assertTrue(third, third.indexOf("restored: the shelf") >= 0);
        assertTrue(third, third.indexOf("back to: 首页") >= 0 && third.indexOf("on to: 首页") >= 0);
    }

    /**
     * The runs of the two tests above, each in a JVM of its own: 1 and 2 start a new phone and go
     * online, the others start on the phone as left; each but 3 and 5 ends with the exit icon.
     */
    static void run(int which) {
        try {
            if (which <= 2) {
                Phone.startAtHome();
                SampleBooks.layInto(Phone.phoneRoot("c"));
                Phone.openOnlineHome();
            } else {
                Phone.startKeepingPhone();
                Phone.press(Phone.LEFT_SOFT);
            }
            if (which == 1) {
                Phone.focusEntry("分类");
                Phone.press(Phone.FIRE);
                Phone.waitForPage("古文（1本）");
                Phone.press(Phone.FIRE);
                Phone.waitForPage("古文选读");
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitForPage("古文（1本）");
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitForPage("欢迎光临书城");
            } else if (which == 5) {
                Phone.waitFor("the shelf", SampleBooks.onShelf());
                System.out.println("restored: the shelf");
                // The online pages saved with the book are in the history: back from 搜书 brings
                // them in turn.
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitForPage("本地看书");
                Phone.press('#');
                Phone.waitForPage("请输入书名、作者或分类");
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitForPage("《论语摘抄》");
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitForPage("古文（1本）");
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitForPage("欢迎光临书城");
                System.out.println("back to: 首页");
                // The offline home it comes back to has its first entry focused: Fire goes online.
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitForPage("本地看书");
                Phone.press(Phone.FIRE);
                Phone.waitForAfterRegistration("欢迎光临书城");
                System.out.println("on to: 首页");
                return;
            } else {
                if (which != 2) {
                    Phone.waitForAfterRegistration("欢迎光临书城");
                    System.out.println("restored: " + PageCache.getInstance().getCurrent().getTitle());
                    if (which == 3) {
                        return;
                    }
                    Phone.focusEntry("分类");
                    Phone.press(Phone.FIRE);
                    Phone.waitForPage("古文（1本）");
                    Phone.focusEntry("诸子（2本）");
                    Phone.press(Phone.FIRE);
                    Phone.waitForPage("《论语摘抄》");
                }
                Phone.press(Phone.LEFT_SOFT);
                Phone.tapMenuIcon(70);
                Phone.waitFor("the library", SampleBooks.onShelf());
                SampleBooks.scanPhone();
                SampleBooks.openBook(SampleBooks.GB2312_TXT);
                if (which == 2) {
                    SampleBooks.backToShelf();
                }
            }
            Phone.press(Phone.LEFT_SOFT);
            Phone.tapMenuIcon(11);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        } finally {
            System.exit(0);
        }
    }

    public static class BackToHomeAndExit {
        public static void main(String[] args) {
            run(1);
        }
    }

    /** A book read and closed in 本地看书, then the exit on the shelf. */
    public static class ExitFromTheShelf {
        public static void main(String[] args) {
            run(2);
        }
    }

    /** Prints the page restored, once 首页 shows. */
    public static class HomeStart {
        public static void main(String[] args) {
            run(3);
        }
    }

    /** As HomeStart, then the exit with a book open. */
    public static class HomeStartThenExitFromABook {
        public static void main(String[] args) {
            run(4);
        }
    }

    /** Prints whether the shelf comes up. */
    public static class ShelfStart {
        public static void main(String[] args) {
            run(5);
        }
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
                System.out.println("dated counters: " + app.core.AppConfig.dayCounters.size());
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }

    /** 首页, 公告, 首页 by its link, 分类, and the exit. */
    public static class RevisitAndExit {
        public static void main(String[] args) {
            try {
                Phone.startAtHome();
                Phone.openOnlineHome();
                Phone.focusEntry("公告");
                Phone.press(Phone.FIRE);
                // The stand-in answers its first request for 公告 with a dialog.
                Phone.waitFor("the dialog", Phone.popupShows("客服电话"));
                Phone.press(Phone.RIGHT_SOFT);
                Phone.press(Phone.FIRE);
                Phone.waitForPage("欢迎光临书城！");
                Phone.focusEntry("返回首页");
                Phone.press(Phone.FIRE);
                Phone.waitForPage("新书上架");
                Phone.focusEntry("分类");
                Phone.press(Phone.FIRE);
                Phone.waitForPage("古文（1本）");
                Phone.press(Phone.LEFT_SOFT);
                Phone.tapMenuIcon(11);
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }

    /** Prints the pages back brings after the restored 分类, as they come. */
    public static class WalkBackStart {
        public static void main(String[] args) {
            try {
                Phone.startKeepingPhone();
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForAfterRegistration("古文（1本）");
                String[] pages = {"新书上架", "欢迎光临书城！", "新书上架", "本地看书"};
                String titles = "back to:";
                for (int i = 0; i < pages.length; i++) {
                    Phone.press(Phone.RIGHT_SOFT);
                    if (i == 1) {
                        Phone.waitFor("the dialog sent for 公告 once", Phone.popupShows("客服电话"));
                        Phone.press(Phone.RIGHT_SOFT);
                        Phone.press(Phone.RIGHT_SOFT);
                    }
                    Phone.waitForPage(pages[i]);
                    titles += (i == 0 ? " " : ", ") + PageCache.getInstance().getCurrent().getTitle();
                }
                System.out.println(titles);
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }
}
