package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.util.ScreenSwitcher;
import midlet.MkBookApp;
import testkit.Phone;
import testkit.SampleBooks;

/**
 * J15 on a phone that answers the prompt with 不再提示 and keeps its books on the memory card: a
 * download that the network breaks off, continued in the same run and after a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadErrorTest {

    static final String ERROR = "网络错误，请选择“继续下载”！正在暂停当前下载";

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
    }

    @Test
    public void a_networkErrorShowsItsMessageAndContinueCompletes() throws Exception {
        Phone.server.failingFile = "00002.txt";
        // At 大 the reading font is taller than the list's.
        app.book.io.OnlineReadingTest.font(0.99);
        // In full screen (a long press on the home page) the list stands at the screen's top.
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
        DownloadTest.followWholeBookLink("古文选读");
        Phone.waitFor("the prompt", Phone.popupShows(DownloadTest.PROMPT));
        Phone.press(Phone.RIGHT_SOFT); // 不再提示
        DownloadScreen view = MkBookApp.controller.getDownloadView();
        assertTrue(view.isStoragePickerShown());
        // A tap on the top of 存储卡存储, the second row as drawn.
        int line = ((Integer) Phone.field(view, "lineHeight")).intValue();
        Phone.tap(view.x + 30, view.y + ((Integer) Phone.field(view, "listTop")).intValue() + 2 * line + 3);
        Phone.waitFor("the new folder", Phone.popupShows("创建存储文件夹成功，下载书目保存在：e/ggbookreader/"));
        Phone.press(Phone.RIGHT_SOFT);
        waitForPause();
        assertEquals("古文选读-全本 50%\n", DownloadTest.rows());
        assertEquals("共2章，已下载1章，剩1章", DownloadTest.progress(0));

        Phone.server.failingFile = null;
        DownloadTest.tapRow(0);
        assertEquals("继续下载\n打开书本\n删除书本\n查看属性\n返回\n", Phone.popupText());
        Phone.press(Phone.FIRE); // 继续下载, focused first
        DownloadTest.waitForRow("古文选读-全本", "100%");
        assertEquals("no worker counted after the continued download", 0, view.manager.activeCount);
        String text = DownloadTest.bookText("e", "古文选读-全本");
        assertTrue(text.indexOf("桃花源记") >= 0);
        assertTrue("the second file follows the first", text.indexOf("岳阳楼记") >= 0);
        // Half screen again, from the book's page the list was opened over.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("全本下载");
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
    }

    @Test
    public void b_downloadsAreRememberedAcrossARestart() throws Exception {
        Phone.server.failingFile = "00001.txt";
        DownloadTest.followWholeBookLink("唐诗一束"); // no prompt any more
        waitForPause();
        assertEquals("唐诗一束-全本 0%\n古文选读-全本 100%\n", DownloadTest.rows());
        Phone.server.failingFile = null;

        String out = Phone.runInNewJvm(DownloadRestart.class.getName());
        assertTrue(out, out.indexOf("list: 唐诗一束-全本 0%|古文选读-全本 100%|\n") >= 0);
        assertTrue(out, out.indexOf("continued: 唐诗一束-全本 100%|古文选读-全本 100%|\n") >= 0);
        assertTrue(out, out.indexOf("after the link: list shown, no dialog\n") >= 0);
        assertTrue(DownloadTest.bookText("e", "唐诗一束-全本").indexOf("静夜思") >= 0);
        assertTrue(new File(Phone.phoneRoot("e"), "ggbookreader/论语摘抄-全本.3gtxt").exists());
    }

    /** A partial copy of a book read further in an earlier copy opens. */
    @Test
    public void c_aPartialCopyOpensThoughTheShelfRemembersALaterPlace() throws Exception {
        DownloadTest.tapRow(1);
        Phone.choose("打开书本");
        Phone.waitForPage("晋太元中");
        SampleBooks.jumpToChapter("第五章　岳阳楼记");
        SampleBooks.backToShelf();
        // Back from the shelf reaches the online page the list was opened over.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("全本下载");
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(71); // 下载管理
        DownloadTest.deleteWithFile(1);
        Phone.server.failingFile = "00002.txt";
        DownloadTest.followWholeBookLink("古文选读");
        waitForPause();
        Phone.server.failingFile = null;
        DownloadTest.tapRow(0);
        Phone.choose("打开书本");
        Phone.waitForPage("晋太元中");
        assertTrue(Phone.drawnTexts(), Phone.drawnTexts().indexOf("00.00%") >= 0);
    }

    /**
     * An exit by the function menu while a download runs with the list not on screen, a new start
     * and 继续下载: each chapter is written once.
     */
    @Test
    public void d_anExitDuringADownloadThenContinueWritesEachChapterOnce() throws Exception {
        Phone.runInNewJvm(ExitDuringADownload.class.getName());
        String out = Phone.runInNewJvm(ContinueAfterTheExit.class.getName());
        String text = DownloadTest.bookText("e", "古文选读-全本");
        assertTrue(out, text.indexOf("岳阳楼记") >= 0);
        assertEquals(text.indexOf("晋太元中"), text.lastIndexOf("晋太元中"));
    }

    /**
     * On this phone: 古文选读 deleted with its file and downloaded again, its list left; the exit
     * comes once the first text file is written and before the download list's next save of the
     * task (DownloadManager saves a running task's progress every fifth second).
     */
    public static class ExitDuringADownload {
        public static void main(String[] args) {
            try {
                DownloadTest.restartAtTheList();
                DownloadTest.deleteWithFile(0);
                Phone.server.heldFile = "00001.txt";
                DownloadTest.followWholeBookLink("古文选读");
                Phone.press(Phone.RIGHT_SOFT);
                final DownloadManager manager = MkBookApp.controller.getDownloadView().manager;
                Phone.waitFor("the first text file asked for, then a save", new Phone.Condition() {
                    public boolean holds() {
                        return Phone.requests("00001.txt") > 0 && ((Integer) Phone.field(manager, "tickCount")).intValue() == 4;
                    }
                });
                Phone.waitFor("the save", new Phone.Condition() {
                    public boolean holds() {
                        return ((Integer) Phone.field(manager, "tickCount")).intValue() == 0;
                    }
                });
                Phone.server.heldFile = "00002.txt";
                Phone.waitFor("the first text file written", new Phone.Condition() {
                    public boolean holds() {
                        return ((ChapterDownload) manager.items.get(0)).downloadedChapters == 1;
                    }
                });
                Phone.press(Phone.LEFT_SOFT);
                Phone.tapMenuIcon(11); // 退出
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }

    /** On this phone: the download list, 继续下载 on its first row, and the end of the download. */
    public static class ContinueAfterTheExit {
        public static void main(String[] args) {
            try {
                Phone.startKeepingPhone();
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForAfterRegistration("全本下载");
                Phone.press(Phone.LEFT_SOFT);
                Phone.tapMenuIcon(71); // 下载管理
                DownloadTest.tapRow(0);
                Phone.choose("继续下载");
                DownloadTest.waitForRow("古文选读-全本", "100%");
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }

    /** The error is shown while the download stops, and goes when it has stopped. */
    static void waitForPause() {
        Phone.waitFor("the error", Phone.popupShows(ERROR));
        Phone.waitFor("the pause to end", new Phone.Condition() {
            public boolean holds() {
                return !MkBookApp.controller.isPopupOpen();
            }
        });
    }
}
