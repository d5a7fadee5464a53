package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.AppConfig;
import app.ui.menu.MenuCommandHandler;
import app.util.ScreenSwitcher;
import midlet.MkBookApp;
import store.RecordStoreWrapper;
import testkit.Phone;

/**
 * J15: whole-book downloads from a book's synopsis page, and the download list. The tests run in
 * name order on one phone: the first chooses the phone memory as the download folder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {

    static final String PROMPT = "部分机型会提示";
    static boolean signedUp;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
    }

    @Test
    public void a_downloadWholeBookThenOpenIt() throws Exception {
        Phone.focusEntry("网上看书");
        Phone.openOnlineHome();
        followWholeBookLink("古文选读");
        Phone.waitFor("the prompt", Phone.popupShows(PROMPT));
        assertTrue(Phone.popupText().indexOf("不再提示") >= 0);
        Phone.press(Phone.LEFT_SOFT); // 确定
        assertTrue("no folder yet: the storage picker", view().isStoragePickerShown());
        Phone.press(Phone.FIRE); // 手机存储
        Phone.waitFor("the new folder", Phone.popupShows("创建存储文件夹成功，下载书目保存在：c/ggbookreader/"));
        Phone.press(Phone.RIGHT_SOFT); // 返回: the download starts
        waitForRow("古文选读-全本", "100%");
        assertEquals("共2章，已下载2章，剩0章", progress(0));
        assertTrue(new File(Phone.phoneRoot("c"), "ggbookreader/古文选读-全本.3gtxt").exists());

        tapRow(0);
        assertEquals("打开书本\n删除书本\n查看属性\n返回\n", Phone.popupText());
        Phone.press(Phone.FIRE); // 打开书本, focused first
        Phone.waitForPage("晋太元中，武陵人捕鱼为业。");
        assertTrue(Phone.shownRows(), Phone.shownRows().startsWith("《古文选读》\n作者：陶渊明 等\n第一章　桃花源记\n"));
        assertFalse(MkBookApp.controller.isDownloadView());
    }

    /** 打开书本 in the list the offline home's function menu opens. */
    @Test
    public void aa_openFromTheListAtTheOfflineHome() throws Exception {
        // From the book, 网上看书 and back from 首页.
        Phone.tapOnlineIcon();
        Phone.waitForPage("新书上架");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("本地看书");
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(71); // 下载管理
        tapRow(0);
        Phone.press(Phone.FIRE); // 打开书本
        Phone.waitForPage("晋太元中，武陵人捕鱼为业。");
    }

    /** 打开书本 (a_, aa_) and then a scan leave one shelf row for the book. */
    @Test
    public void ab_aScanAfterOpenAddsNoSecondRow() throws Exception {
        testkit.SampleBooks.backToShelf();
        testkit.SampleBooks.scanPhone();
        String shelf = Phone.pageText();
        assertEquals(shelf, shelf.indexOf("古文选读-全本"), shelf.lastIndexOf("古文选读-全本"));
    }

    @Test
    public void b_propertiesOfADownloadedBook() throws Exception {
        Phone.tapOnlineIcon(); // from the book aa_ opened
        Phone.waitForPage("新书上架");
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(71); // 下载管理
        assertTrue(MkBookApp.controller.isDownloadView());
        tapRow(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 查看属性
        Displayable shown = Display.getDisplay(MkBookApp.instance).getCurrent();
        assertTrue(shown instanceof Form);
        assertEquals("任务属性", shown.getTitle());
        Form form = (Form) shown;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getLabel()).append(((StringItem) form.get(i)).getText());
        }
        assertEquals("文件名：\n古文选读-全本\n保存路径：\nc/ggbookreader/\n状态：\n已完成\n文件大小（已下载）：\n5K\n", text.toString());
        Phone.command("确定");
        assertTrue(Display.getDisplay(MkBookApp.instance).getCurrent() == MkBookApp.controller);
    }

    /** A tap beside the rows selects none, and the select key then does nothing. */
    @Test
    public void ba_selectAfterATapBesideTheRows() throws Exception {
        DownloadScreen view = view();
        // Left of the links, two rows below the list's one row.
        Phone.tap(view.x + 2, view.y + ((Integer) Phone.field(view, "listTop")).intValue() + 3 * ((Integer) Phone.field(view, "rowHeight")).intValue());
        assertEquals(-1, ((Integer) Phone.field(view, "selected")).intValue());
        Phone.press(Phone.FIRE);
        assertTrue(MkBookApp.controller.isDownloadView());
        // The list still takes taps.
        tapRow(0);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MkBookApp.controller.isPopupOpen());
    }

    @Test
    public void c_deleteATaskButKeepItsBook() throws Exception {
        download("唐诗一束");
        tapRow(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 删除书本
        assertEquals("确定要删除下载任务?\n确定\n取消\n", Phone.popupText());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("要把下载在本地的文件也删除掉吗?\n确定\n取消\n", Phone.popupText());
        Phone.press(Phone.RIGHT_SOFT); // 取消: the task goes, the book stays
        assertFalse(MkBookApp.controller.isPopupOpen());
        assertEquals("古文选读-全本 100%\n", rows());
        assertTrue(new File(Phone.phoneRoot("c"), "ggbookreader/唐诗一束-全本.3gtxt").exists());
    }

    @Test
    public void d_deleteATaskWithItsBook() throws Exception {
        download("论语摘抄");
        assertEquals("论语摘抄-全本 100%\n古文选读-全本 100%\n", rows());
        tapRow(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 删除书本
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("要把下载在本地的文件也删除掉吗?\n确定\n取消\n", Phone.popupText());
        Phone.press(Phone.LEFT_SOFT); // 确定: the task and its book go
        final File book = new File(Phone.phoneRoot("c"), "ggbookreader/论语摘抄-全本.3gtxt");
        Phone.waitFor("the book deleted", new Phone.Condition() {
            public boolean holds() {
                return !book.exists();
            }
        });
        assertEquals("古文选读-全本 100%\n", rows());
        assertTrue(new File(Phone.phoneRoot("c"), "ggbookreader/古文选读-全本.3gtxt").exists());
    }

    @Test
    public void e_theOldestTaskMakesWayAtTheLimit() throws Exception {
        AppConfig.maxDownloads = 2; // the limit the app reads from "aboutdownload" #3 at start
        download("唐诗一束");
        download("论语摘抄");
        assertEquals("论语摘抄-全本 100%\n唐诗一束-全本 100%\n", rows());
        assertEquals(2, new RecordStoreWrapper("downfile").size());
        AppConfig.maxDownloads = 5;
    }

    @Test
    public void f_removeAllTasks() throws Exception {
        MenuCommandHandler.getInstance().executeMenuAction(87);
        assertEquals("确定要删除所有的下载任务?!!!\n确定\n取消\n", Phone.popupText());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("", rows());
        assertEquals(0, new RecordStoreWrapper("downfile").size());
        assertTrue("books stay", new File(Phone.phoneRoot("c"), "ggbookreader/论语摘抄-全本.3gtxt").exists());
    }

    /** With the list empty, a tap on the drawn link 分类 follows it. */
    @Test
    public void fa_aTapOnALinkUnderTheEmptyList() throws Exception {
        String[] drawn = Phone.drawnTexts().replaceAll("(?s).*\n(\\d+ \\d+) 分类\n.*", "$1").split(" ");
        int line = ((Integer) Phone.field(view(), "lineHeight")).intValue();
        Phone.tap(Integer.parseInt(drawn[0]) + 5, Integer.parseInt(drawn[1]) + line / 2);
        Phone.waitForPage("古文（1本）");
        assertFalse(MkBookApp.controller.isDownloadView());
    }

    /** A book downloaded again after its task went with the file kept is written afresh. */
    @Test
    public void g_downloadAgainWritesTheBookAfresh() throws Exception {
        File book = new File(Phone.phoneRoot("c"), "ggbookreader/论语摘抄-全本.3gtxt");
        long size = book.length();
        download("论语摘抄");
        assertEquals(size, book.length());
    }

    /** The list's own link 分类 loads its page and leaves the list. */
    @Test
    public void h_aLinkOfTheListLeavesIt() throws Exception {
        for (int i = 0; i < 10 && ((Integer) Phone.field(view(), "menuIndex")).intValue() != 2; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForPage("古文（1本）");
        assertFalse(MkBookApp.controller.isDownloadView());
    }

    /** With a running download in the list, a tap on the drawn [返回网上看书] leaves the list. */
    @Test
    public void i_aTapOnTheBackLinkUnderARunningDownload() throws Exception {
        Phone.server.heldFile = "00001.txt";
        followWholeBookLink("唐诗一束");
        Phone.waitFor("the prompt", Phone.popupShows(PROMPT));
        Phone.press(Phone.LEFT_SOFT);
        final DownloadScreen view = view();
        Phone.waitFor("the running task", new Phone.Condition() {
            public boolean holds() {
                return view.manager.slots[0] != -1;
            }
        });
        // paint draws the link a line lower for the running task's two-line row.
        int rows = ((Integer) Phone.field(view, "lastVisible")).intValue() - ((Integer) Phone.field(view, "firstVisible")).intValue() + 2;
        int line = ((Integer) Phone.field(view, "lineHeight")).intValue();
        Phone.tap(view.x + 20, view.y + rows * ((Integer) Phone.field(view, "rowHeight")).intValue() + line + line / 2);
        Phone.server.heldFile = null;
        assertFalse(MkBookApp.controller.isDownloadView());
    }

    /** At the limit, a task that makes way while it downloads leaves the worker to the new one. */
    @Test
    public void j_aRunningTaskMakesWayAtTheLimit() throws Exception {
        Phone.waitFor("no running task", new Phone.Condition() {
            public boolean holds() {
                return view().manager.slots == null || view().manager.slots[0] == -1;
            }
        });
        AppConfig.maxDownloads = 1;
        try {
            Phone.server.heldFile = "00001.txt";
            followWholeBookLink("古文选读");
            Phone.waitFor("the prompt", Phone.popupShows(PROMPT));
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("the running task", new Phone.Condition() {
                public boolean holds() {
                    return view().manager.slots[0] != -1;
                }
            });
            followWholeBookLink("论语摘抄");
            Phone.waitFor("the prompt", Phone.popupShows(PROMPT));
            Phone.press(Phone.LEFT_SOFT);
            Phone.server.heldFile = null;
            waitForRow("论语摘抄-全本", "100%");
            assertEquals("论语摘抄-全本 100%\n", rows());
        } finally {
            Phone.server.heldFile = null;
            AppConfig.maxDownloads = 5;
        }
    }

    /**
     * A dialog's 确定 delivered as a command with no screen: with no properties form open it goes
     * back to the list, and on the download prompt it asks whether to ask again.
     */
    @Test
    public void k_aDialogCommandWithNoScreen() throws Exception {
        Command ok = (Command) Phone.field(view(), "okCommand");
        view().commandAction(ok, null);
        assertTrue(Display.getDisplay(MkBookApp.instance).getCurrent() == MkBookApp.controller);
        followWholeBookLink("唐诗一束");
        Phone.waitFor("the prompt", Phone.popupShows(PROMPT));
        view().commandAction(ok, null);
        Phone.waitFor("the question", new Phone.Condition() {
            public boolean holds() {
                return Display.getDisplay(MkBookApp.instance).getCurrent() instanceof Alert;
            }
        });
        Displayable shown = Display.getDisplay(MkBookApp.instance).getCurrent();
        assertEquals("下次是否继续该提示？", ((Alert) shown).getString());
        ScreenSwitcher.show(MkBookApp.controller);
        Phone.press(Phone.LEFT_SOFT); // 确定: asked again next time, and the download starts
        waitForRow("唐诗一束-全本", "100%");
    }

    /** A book header the server refuses pauses the download before a book file is made. */
    @Test
    public void l_aRefusedHeaderMakesNoBookFile() throws Exception {
        followWholeBookLink("古文选读");
        Phone.waitFor("the prompt", Phone.popupShows(PROMPT));
        Phone.server.downHost = "reader.example:80";
        try {
            Phone.press(Phone.LEFT_SOFT);
            DownloadErrorTest.waitForPause();
        } finally {
            Phone.server.downHost = null;
        }
        assertFalse(new File(Phone.phoneRoot("c"), "ggbookreader/古文选读.3gtxt").exists());
    }

    /** Follows the book's 全本下载 link, answers the prompt with 确定 and waits for the book. */
    static void download(String title) {
        followWholeBookLink(title);
        Phone.waitFor("the prompt", Phone.popupShows(PROMPT));
        Phone.press(Phone.LEFT_SOFT);
        waitForRow(title + "-全本", "100%");
    }

    /** The first lines of the list's rows. */
    static String rows() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < view().getItemCount(); i++) {
            sb.append(row(i)).append('\n');
        }
        return sb.toString();
    }

    private static DownloadScreen view() {
        return MkBookApp.controller.getDownloadView();
    }

    /** From the online home, opens the book's synopsis page and follows its 全本下载 link. */
    static void followWholeBookLink(String title) {
        // Back leaves the list (a first press may only stop a page still loading).
        for (int i = 0; i < 3 && MkBookApp.controller.isDownloadView(); i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        if (Phone.pageText().indexOf("新书上架") < 0) {
            if (Phone.pageText().indexOf("本地看书") >= 0) {
                // The offline home's function menu has the 网上看书 icon; online, the toolbar's home button.
                Phone.tapOnlineIcon();
            } else {
                Phone.tapToolbarButton(4);
            }
        }
        if (!signedUp) {
            // The first visit online shows the registration form.
            signedUp = true;
            Phone.waitForAfterRegistration("新书上架");
        }
        Phone.waitForPage("新书上架");
        Phone.focusEntry(title);
        Phone.press(Phone.FIRE);
        Phone.waitForPage("全本下载");
        Phone.focusEntry("全本下载");
        Phone.press(Phone.FIRE);
    }

    /** What the list row shows on its first line: the name and the percentage. */
    static String row(int index) {
        ChapterDownload item = (ChapterDownload) view().manager.items.get(index);
        return item.title + " " + item.getPercent();
    }

    /** The row's progress line, as the list draws it while the task runs. */
    static String progress(int index) {
        ChapterDownload item = (ChapterDownload) view().manager.items.get(index);
        return item.getSummary(((Integer) Phone.field(view(), "viewWidth")).intValue(), Font.getFont(0, 0, 8));
    }

    static void waitForRow(final String name, final String percent) {
        Phone.waitFor(name + " at " + percent, new Phone.Condition() {
            public boolean holds() {
                DownloadScreen view = view();
                for (int i = 0; view != null && i < view.manager.items.size(); i++) {
                    if (row(i).equals(name + " " + percent) && view.manager.slots[i] == -1) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Taps the list row, which opens its options. */
    static void tapRow(int index) {
        DownloadScreen view = view();
        int y = view.y + ((Integer) Phone.field(view, "listTop")).intValue();
        for (int i = ((Integer) Phone.field(view, "firstVisible")).intValue(); i < index; i++) {
            y += ((Integer) Phone.field(view, view.manager.slots[i] == -1 ? "rowHeight" : "bigRowHeight")).intValue();
        }
        Phone.tap(view.x + 40, y + 6);
        Phone.waitFor("the row's options", Phone.popupShows("删除书本"));
    }

    /** 删除书本 on the list row, its file too. */
    static void deleteWithFile(int index) {
        tapRow(index);
        Phone.choose("删除书本");
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT); // the file too
    }

    /** Starts the app on the phone as the last run left it and opens the download list. */
    static void restartAtTheList() throws Exception {
        Phone.startKeepingPhone();
        if (MkBookApp.controller.isWaitViewOpen()) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitForPage("网上看书");
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(71); // 下载管理
    }

    static String bookText(String root, String name) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(new File(Phone.phoneRoot(root), "ggbookreader/" + name + ".3gtxt").toPath());
        return new String(bytes, "UTF-8");
    }
}
