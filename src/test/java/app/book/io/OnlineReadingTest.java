package app.book.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.cache.MenuNode;
import app.cache.PageCache;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.ixvelio.ReadSettingPanelTest;
import app.model.ControlItem;
import app.model.LinkedText;
import app.model.TextBuffer;
import app.model.TextNode;
import app.ui.menu.MenuCommandHandler;
import app.util.ScreenSwitcher;
import midlet.MkBookApp;
import testkit.Phone;

/**
 * J4, J5: from the online home through a category to a book, then its first two chapters: screen
 * turns, the next chapter (menu code 1, fetched ahead while the first was read) and the directory
 * (code 3), then the book's page (code 77). The bookbag: the server's notice after 放入书包 opens the bag, and back (the right soft
 * key) steps through the pages visited. A long press switches full and half screen. A chapter
 * turned on the 0 key and one turned past its text. A long chapter sent in segments. The tests run
 * in name order on one phone, each from the page the one before left.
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
                return Phone.requests(CHAPTER_2) == 1;
            }
        });
        Phone.tapToolbarButton(1);
        Phone.waitForPage("山不在高");
        assertEquals("第二章　陋室铭", PageCache.getInstance().getCurrent().getTitle());
        assertEquals("shown from what was fetched ahead", 1, Phone.requests(CHAPTER_2));

        MenuCommandHandler.getInstance().executeMenuAction(3);
        Phone.waitForPage("第六章　师说");
        MenuCommandHandler.getInstance().executeMenuAction(77);
        Phone.waitForPage("简介：选录桃花源记");
    }

    /**
     * 第六章 comes in one segment longer than two screens: at its text's end Right brings the links
     * after it, and Down goes on to the last, 返回书页.
     */
    @Test
    public void aa_theLinksAfterALongTextComeAtItsEnd() throws Exception {
        Phone.focusEntry("目录");
        Phone.press(Phone.FIRE);
        openChapter("第六章", "古之学者");
        readOnTo("作师说以贻之。");
        Phone.press(Phone.RIGHT);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        MenuNode page = PageCache.getInstance().getCurrent();
        assertEquals(Phone.drawnTexts(), "返回书页", ((LinkedText) page.getTags().get(page.selEnd)).text);
    }

    /**
     * Back from the book's page to 第六章's end, shown again from a place at its end: Up and Left
     * turn back through the text with its end links below its rows, never drawn over them.
     */
    @Test
    public void aa_upAndLeftFromAChaptersEndShownAgainKeepItsLinksBelowTheText() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitForPage("简介：");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the chapter's end", new Phone.Condition() {
            public boolean holds() {
                return text() != null && text().ranges != null && shownEnd("作师说以贻之。");
            }
        });
        // Each turn back shows earlier rows with no link drawn over them.
        for (int i = 0; i < 6; i++) {
            Phone.press(i < 4 ? Phone.UP : Phone.LEFT);
            assertLinksClearOfText(Phone.drawnTexts());
        }
    }

    @Test
    public void ab_longPressSwitchesFullAndHalfScreen() {
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
        assertEquals(1, AppConfig.fullScreenMode);
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
        assertEquals(0, AppConfig.fullScreenMode);
    }

    @Test
    public void b_bookbagAndBack() throws Exception {
        Phone.tapToolbarButton(4);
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
        assertEquals(1, Phone.requests("bookid=1004&p=1&lS=20&"));
    }

    /** Left at a segment's first row shows the end of the segment before, back to the first one. */
    @Test
    public void ca_backAcrossSegments() {
        for (int i = 0; i < 4 && !shownEnd("子曰：“道不同，不相为谋。”"); i++) {
            Phone.press(Phone.LEFT);
        }
        assertTrue(Phone.shownRows(), shownEnd("子曰：“道不同，不相为谋。”"));
        for (int i = 0; i < 4 && !shownEnd("小人同而不和。”"); i++) {
            Phone.press(Phone.LEFT);
        }
        assertTrue(Phone.shownRows(), shownEnd("小人同而不和。”"));
    }

    /**
     * In full screen a first segment of ten one-row paragraphs is shorter than the screen: its
     * next segment is fetched all the same and Right reads on into it, and Left back.
     */
    @Test
    public void cb_aFirstSegmentShorterThanTheScreen() {
        for (int i = 0; i < 5 && Phone.pageText().indexOf("简介：") < 0; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
        assertEquals(1, AppConfig.fullScreenMode);
        Phone.focusEntry("目录");
        Phone.press(Phone.FIRE);
        openChapter("第三章", "君子不器");
        Phone.waitFor("the second segment", new Phone.Condition() {
            public boolean holds() {
                return Phone.requests("bookid=1004&p=3&lS=10&") == 1;
            }
        });
        for (int i = 0; i < 3 && !shownEnd("子曰：“有教无类。”"); i++) {
            Phone.press(Phone.RIGHT);
        }
        assertTrue(Phone.shownRows(), shownEnd("子曰：“有教无类。”"));
        Phone.press(Phone.LEFT);
        assertTrue(Phone.shownRows(), shownEnd("子曰：“诲人不倦。”"));
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
    }

    /**
     * In full screen the first segment of 第三章 ends above the screen's end: the links of the
     * chapter's end are not under it, and Down reads on into the next segment, above them.
     */
    @Test
    public void cc_linksBelowTheLastSegmentOnly() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
        assertEquals(1, AppConfig.fullScreenMode);
        openChapter("第三章", "君子不器");
        Phone.waitFor("the second segment", new Phone.Condition() {
            public boolean holds() {
                return Phone.requests("bookid=1004&p=3&lS=10&") == 2;
            }
        });
        assertTrue(Phone.drawnTexts(), Phone.drawnTexts().indexOf(" 返回书页\n") < 0);
        for (int i = 0; i < 3 && !shownEnd("子曰：“有教无类。”"); i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue(Phone.shownRows(), shownEnd("子曰：“有教无类。”"));
        assertTrue(Phone.drawnTexts().indexOf(" 返回书页\n") >= 0);
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
    }

    /**
     * A chapter whose rows are laid out before its page has all come in (the stand-in holds back
     * the page's end a second) still has its later segments asked for: Right reads to its end.
     */
    @Test
    public void cd_segmentsAskedForWhenThePageEndsLate() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.server.slowPage = "na=Book_Page&bookid=1004&p=3&";
        openChapter("第三章", "君子不器");
        Phone.server.slowPage = null;
        readOnTo("子曰：“有教无类。”");
    }

    /**
     * Paged back from its second segment to the top of 第一章, each Left moves the page until the
     * links stand above the text and push its last rows below the screen: Right brings them up
     * before the next segment, by whole rows, so the link row leaves the screen whole.
     */
    @Test
    public void ce_rowsUnderTheLinksAtTheTopShownOnTheWayForward() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        openChapter("第一章", "岁寒");
        readOnTo("子曰：“君子求诸己，小人求诸人。”");
        // Each Left moves the page, until the links above the text show.
        for (int i = 0; i < 10 && Phone.drawnTexts().indexOf(" 下一章\n") < 0; i++) {
            String before = Phone.drawnTexts();
            Phone.press(Phone.LEFT);
            assertFalse(before, before.equals(Phone.drawnTexts()));
        }
        String seen = "";
        int top = MkBookApp.controller.bookView.y + MkBookApp.controller.bookView.page.y;
        for (int i = 0; i < 6 && Phone.shownRows().indexOf("刚、毅、木") < 0; i++) {
            seen += Phone.drawnAbove(ScreenSwitcher.screenHeight - AppConfig.bottomInset);
            Phone.press(Phone.RIGHT);
            // The link row at the top shows whole or not at all.
            String[] drawn = Phone.drawnTexts().split("\n");
            for (int j = 0; j < drawn.length; j++) {
                int y = drawn[j].endsWith(" 下一章") ? Integer.parseInt(drawn[j].split(" ")[1]) : top;
                assertTrue(drawn[j] + ", the page's top at " + top, y >= top || y + AppConfig.currentFontHeight <= top);
            }
        }
        assertTrue(seen, seen.indexOf("子曰：“后生可畏，焉知来者\n") >= 0 && seen.indexOf("\n同而不和。”\n") >= 0);
    }

    /**
     * 第四章's one-row paragraphs come in three segments. Read to its end, back to its start and on
     * again, its second segment is laid out with the third below it: each row at the left margin.
     */
    @Test
    public void cf_aSegmentLaidOutAfterAnotherBeginsARow() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        openChapter("第四章", "学而不思则罔");
        readOnTo("子曰：“文质彬彬。”");
        for (int i = 0; i < 4 && Phone.shownRows().indexOf("学而不思则罔") < 0; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.RIGHT);
        String drawn = Phone.drawnTexts();
        assertTrue(drawn, drawn.indexOf("君子坦荡荡") >= 0);
        String[] lines = drawn.split("\n");
        for (int i = 0; i < lines.length; i++) {
            assertTrue(drawn, lines[i].indexOf("子曰") < 0 || lines[i].startsWith("8 "));
        }
    }

    /**
     * In the large font the link row at the top of 第一章 as first opened leaves fewer rows below
     * it than a screen holds: each Right turns by the rows shown, so each row of the first segment
     * shows on the way on.
     */
    @Test
    public void cg_eachRowShownOnTheWayOnUnderTheLinks() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        font(0.99);
        openChapter("第一章", "岁寒");
        TextBuffer text = text();
        String seen = "\n" + Phone.drawnAbove(ScreenSwitcher.screenHeight - AppConfig.bottomInset);
        for (int i = 0; i < 5 && text.lastRow < text.ranges.length - 1; i++) {
            Phone.press(Phone.RIGHT);
            seen += Phone.drawnAbove(ScreenSwitcher.screenHeight - AppConfig.bottomInset);
        }
        for (int i = 0; i < text.ranges.length; i++) {
            String row = text.text.substring(text.ranges[i][0], text.ranges[i][1]);
            assertTrue(row + " in\n" + seen, seen.indexOf("\n" + row + "\n") >= 0);
        }
    }

    /**
     * Read into 第一章's second segment and back in full screen, a change of font lays the page
     * out again from the first row shown: each Left goes back through the text, none on to its
     * later rows, until the links above it show.
     */
    @Test
    public void ch_leftGoesBackToTheLinksAfterAFontChange() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
        font(0.5);
        openChapter("第一章", "岁寒");
        readOnTo("子曰：“众恶之，必察焉；众");
        Phone.press(Phone.LEFT);
        font(0.99);
        for (int i = 0; i < 6 && Phone.drawnTexts().indexOf(" 下一章\n") < 0; i++) {
            int row = text().rowCount;
            Phone.press(Phone.LEFT);
            assertTrue(Phone.shownRows(), text().rowCount < row || Phone.drawnTexts().indexOf(" 下一章\n") >= 0);
        }
        assertTrue(Phone.drawnTexts(), Phone.drawnTexts().indexOf(" 下一章\n") >= 0);
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
    }

    /**
     * Paged back from its second segment to the top of 第一章, Up takes the focus from 下一章 to
     * the link above it, the page's first entry.
     */
    @Test
    public void ci_upReachesTheFirstLinkAfterPagingBack() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        font(0.5);
        openChapter("第一章", "岁寒");
        readOnTo("子曰：“君子求诸己，小人求诸人。”");
        for (int i = 0; i < 10 && Phone.drawnTexts().indexOf(" 下一章\n") < 0; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        MenuNode page = PageCache.getInstance().getCurrent();
        assertEquals(Phone.drawnTexts(), "目录", ((LinkedText) page.getTags().get(page.selEnd)).text);
    }

    /** Read on to the foot of 第一章, Down goes on from the links there to the last, 返回书页. */
    @Test
    public void cj_downReachesTheLastLinkAtTheFoot() throws Exception {
        readOnTo("己所不欲，勿施于人。”");
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        MenuNode page = PageCache.getInstance().getCurrent();
        assertEquals(Phone.drawnTexts(), "返回书页", ((LinkedText) page.getTags().get(page.selEnd)).text);
    }

    /** Right, each press given the time its segment takes to come, until the rows shown end with text. */
    private static void readOnTo(final String text) {
        Phone.waitFor("the rows ending " + text, new Phone.Condition() {
            public boolean holds() {
                if (shownEnd(text)) {
                    return true;
                }
                Phone.press(Phone.RIGHT);
                return false;
            }
        });
    }

    /** The rows shown of the text in view, joined, end with text. */
    private static boolean shownEnd(String text) {
        return Phone.shownRows().replace("\n", "").endsWith(text);
    }

    @Test
    public void ac_chapterRotatedThreeTimesKeepsItsRows() throws Exception {
        Phone.focusEntry("目录");
        Phone.press(Phone.FIRE);
        openChapter("第五章", "庆历四年");
        String opened = rows();
        Phone.press(Phone.RIGHT);
        final String top = firstRow();
        for (int i = 0; i < 3; i++) {
            Phone.press('0');
            Phone.waitFor("the turned chapter", new Phone.Condition() {
                public boolean holds() {
                    return top.equals(firstRow());
                }
            });
        }
        assertEquals("the first row shown starts at the left margin", 0, text().x);
        // The rows above it are broken as they were before the turns.
        Phone.press(Phone.LEFT);
        assertTrue(rows(), rows().startsWith(opened));
    }

    @Test
    public void ad_chapterTurnedPastItsEndKeepsItsLinksBelowTheText() throws Exception {
        // Home by the toolbar.
        Phone.tapToolbarButton(4);
        Phone.waitForPage("新书上架");
        Phone.focusEntry("《唐诗一束》");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("简介：");
        Phone.focusEntry("目录");
        Phone.press(Phone.FIRE);
        openChapter("第二章", "春望");
        for (int i = 0; i < 5 && PageCache.getInstance().getCurrent().selStart == 0; i++) {
            Phone.press(Phone.RIGHT);
        }
        // The rows of text move up with the links below them, none drawn over another.
        String drawn = Phone.drawnTexts();
        assertTrue(drawn, drawn.indexOf(" 恨繁霜鬓，潦倒新停浊酒杯。\n") >= 0);
        assertLinksClearOfText(drawn);
        Phone.press(Phone.LEFT);
        assertLinksClearOfText(Phone.drawnTexts());
    }

    /** Sets the font size on the slider of 设置 (0.5 中, 0.99 大) and closes the panel. */
    public static void font(double at) {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(6);
        ReadSettingPanelTest.tapSlider(MkBookApp.controller.menuScreen.settingsPanel, 0, at);
        Phone.press(Phone.LEFT_SOFT);
    }

    /** On a book's directory: opens the chapter and waits for its first rows, showing words. */
    private static void openChapter(String chapter, final String words) {
        Phone.waitForPage(chapter);
        Phone.focusEntry(chapter);
        Phone.press(Phone.FIRE);
        Phone.waitFor(chapter + " laid out", new Phone.Condition() {
            public boolean holds() {
                return text() != null && text().ranges != null && rows().indexOf(words) >= 0;
            }
        });
    }

    /**
     * A page record read and written whole: a type-16 block is passed over in full where the
     * stream skips fewer bytes than asked (PageStreamLoader.readItems), and the length a saved
     * page records covers a rule's caption (RecordEncoder, a type-8 item of kind 4).
     */
    @Test
    public void u_aPageRecordReadAndWrittenWhole() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(16);
        out.writeInt(3);
        out.write(new byte[] {1, 0, 9});
        out.writeByte(1);
        out.writeUTF("桃花源记");
        out.writeByte(1);
        out.writeByte(0);
        InputStream skipsOne = new ByteArrayInputStream(bytes.toByteArray()) {
            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1));
            }
        };
        ItemList items = new PageStreamLoader(null).readItems(new DataInputStream(skipsOne), false, new ItemList());
        assertEquals(1, items.size());
        assertEquals("桃花源记", ((TextNode) items.get(0)).text);

        MenuNode page = new MenuNode();
        page.setTitle("第一章");
        page.setSubtitle("");
        page.setUrl("http://reader.example:80/book30/Auto?na=B_Page&&bookid=1001");
        ControlItem rule = new ControlItem();
        rule.kind = 4;
        rule.caption = "正文";
        page.getTags().add(rule);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new RecordEncoder().encode(page)));
        in.skipBytes(7);
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readByte();
        int length = in.readInt();
        assertEquals(in.available(), length);
    }

    /** Pages fetched ahead in one answer are all kept (BookLoader, an answer to a background request). */
    @Test
    public void u_pagesFetchedAheadInOneAnswerAllKept() throws Exception {
        String[] urls = {"http://reader.example:80/book30/Auto?na=Ahead_Page&n=1", "http://reader.example:80/book30/Auto?na=Ahead_Page&n=2"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1000);
        out.writeByte(urls.length);
        for (int i = 0; i < urls.length; i++) {
            out.writeByte(1);
            out.writeUTF("第" + (i + 1) + "页");
            out.writeUTF("");
            out.writeUTF(urls[i]);
            out.writeByte(PageCache.getInstance().getCurrent().getKind() + 1);
            out.writeInt(5);
            out.write(new byte[5]);
        }
        BookLoader loader = new BookLoader(MkBookApp.controller);
        loader.configure(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), urls[0], (byte) 1, true, false, true);
        loader.execute();
        for (int i = 0; i < urls.length; i++) {
            assertTrue(urls[i], PageCache.getInstance().findPage(null, FileNameUtil.normalizePath(urls[i])) != null);
        }
    }

    /** No link of the chapter drawn on a row of its text (drawn as Phone.drawnTexts gives). */
    private static void assertLinksClearOfText(String drawn) {
        String[] lines = drawn.split("\n");
        String shown = "\n" + rows() + "\n";
        for (int i = 0; i < lines.length; i++) {
            String[] link = lines[i].split(" ", 3);
            if (link.length < 3 || "上一章 目录 下一章 返回书页".indexOf(link[2]) < 0) {
                continue;
            }
            for (int j = 0; j < lines.length; j++) {
                String[] row = lines[j].split(" ", 3);
                if (row.length == 3 && shown.indexOf("\n" + row[2] + "\n") >= 0) {
                    assertTrue(lines[i] + " over " + lines[j] + "\n" + drawn,
                            Math.abs(Integer.parseInt(link[1]) - Integer.parseInt(row[1])) >= AppConfig.currentFontHeight);
                }
            }
        }
    }

    /** The chapter's text, null until the page has one. */
    private static TextBuffer text() {
        MenuNode page = PageCache.getInstance().getCurrent();
        for (int i = 0; page != null && page.getTags() != null && i < page.getTags().size(); i++) {
            if (page.getTags().get(i) instanceof TextBuffer) {
                return (TextBuffer) page.getTags().get(i);
            }
        }
        return null;
    }

    /** The rows of the chapter's text shown, one a line. */
    private static String rows() {
        TextBuffer text = text();
        StringBuffer sb = new StringBuffer();
        for (int i = text.rowCount; i <= text.lastRow && i < text.ranges.length; i++) {
            sb.append(text.text.substring(text.ranges[i][0], text.ranges[i][1])).append('\n');
        }
        return sb.toString();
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
}
