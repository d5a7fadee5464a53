package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.model.TextBuffer;
import midlet.MkBookApp;
import testkit.Phone;
import testkit.SampleBooks;

/**
 * J14 with the other formats: a UMD text book (its blocks and chapter table), a UMD comic (its
 * pictures turned with the direction keys) and a 3GTXT book written by the app's own
 * DownloadWriter (its index of chapters), and a jump to the end of the UMD book. One phone, in
 * name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormatsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        SampleBooks.layInto(Phone.phoneRoot("c"));
        SampleBooks.write3gtxt("file:///c/");
        SampleBooks.write3gtxt("file:///c/", "古文选读-全本.3gtxt", new String[] {"book1001.txt"});
        SampleBooks.openLibrary();
        SampleBooks.scanPhone();
    }

    @Test
    public void a_umdText() {
        SampleBooks.openBook("论语摘抄.umd");
        String rows = Phone.shownRows();
        // Its U+2029 line breaks are rows, and no character comes out undecodable.
        assertTrue(rows, rows.startsWith("第一章　学而\n　　子曰：“学而时习之，"));
        assertTrue(rows, rows.indexOf('\ufffd') == -1);
        Phone.tapToolbarButton(520);
        Phone.waitForPage("第四章　述而");
        assertEquals("第一章　学而\n第二章　为政\n第三章　里仁\n第四章　述而\n", Phone.pageText());
        Phone.press(Phone.RIGHT_SOFT);
        SampleBooks.jumpToChapter("第三章　里仁");
        assertEquals("论语摘抄(3)", SampleBooks.title());
        SampleBooks.backToShelf();
    }

    @Test
    public void b_umdComic() throws Exception {
        SampleBooks.focus("漫画.umd");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first picture", new Phone.Condition() {
            public boolean holds() {
                return SampleBooks.title().equals("漫画(1)");
            }
        });
        Phone.press(Phone.RIGHT);
        assertEquals("漫画(2)", SampleBooks.title());
        Phone.press(Phone.DOWN);
        assertEquals("漫画(3)", SampleBooks.title());
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.popupText(), Phone.popupText().startsWith("已经到达最后一页了！"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT);
        assertEquals("漫画(2)", SampleBooks.title());
        SampleBooks.backToShelf();
        assertEquals("看到第2页", ((app.model.MenuItem) entry("漫画.umd")).summary);
        // The shelf is drawn again: the comic no longer holds the screen.
        assertTrue(Phone.drawnTexts().indexOf(" 漫画.umd\n") >= 0);
    }

    /**
     * Opened after another 3GTXT book, it shows its own chapters, and every part to its end; the
     * other opens again after it.
     */
    @Test
    public void c_3gtxtFromTheDownloadWriter() {
        open3gtxt("古文选读-全本.3gtxt", "古文选读(1)");
        SampleBooks.backToShelf();
        // The title is the book's name from the download's header.
        open3gtxt("诗文合集-全本.3gtxt", "诗文合集(1)");
        assertTrue(Phone.shownRows(), Phone.shownRows().startsWith("《诗文合集》\n作者：佚名\n第一章　桃花源记\n"));
        Phone.tapToolbarButton(520);
        Phone.waitForPage("第七章　李白");
        assertEquals("第一章　桃花源记\n第五章　岳阳楼记\n第七章　李白\n", Phone.pageText());
        Phone.press(Phone.RIGHT_SOFT);
        // The last chapter lies on the index's last page.
        SampleBooks.jumpToChapter("第七章　李白");
        assertEquals("诗文合集(3)", SampleBooks.title());
        SampleBooks.jumpToChapter("第五章　岳阳楼记");
        for (int i = 0; i < 60 && !Phone.shownRows().endsWith("戚戚。”\n"); i++) {
            Phone.press(Phone.RIGHT);
        }
        assertTrue(Phone.shownRows(), Phone.shownRows().endsWith("戚戚。”\n"));
        assertEquals(10000, ReadingTest.percent());
        SampleBooks.backToShelf();
        // The first book opens again after the other, read to its last chapter.
        open3gtxt("古文选读-全本.3gtxt", "古文选读(1)");
        SampleBooks.backToShelf();
    }

    @Test
    public void d_umdJumpToTheEnd() throws Exception {
        SampleBooks.openBook("论语摘抄.umd");
        // The whole book is one text, laid out from its start.
        String forward = rows(0, shownText().ranges.length - 1);
        int fit = Phone.shownRows().split("\n").length;
        jumpTo("100", "“君子坦荡荡，小人长戚戚。”");
        assertEquals(10000, ReadingTest.percent());
        // The jump lands in the last chapter.
        assertEquals("论语摘抄(4)", SampleBooks.title());
        // A screen full of rows, the first at the left margin.
        assertEquals(Phone.shownRows(), fit, Phone.shownRows().split("\n").length);
        assertEquals(0, shownText().x);
        // The screen before it breaks its rows as the book read from its start does.
        Phone.press(Phone.LEFT);
        TextBuffer text = shownText();
        assertTrue(rows(text.rowCount, text.lastRow), forward.indexOf(rows(text.rowCount, text.lastRow)) >= 0);
        // Paged on to the end again, the bar is full.
        Phone.press(Phone.RIGHT);
        assertEquals(10000, ReadingTest.percent());
        SampleBooks.backToShelf();
    }

    /** Turned sideways, the last page starts inside the last chapter: the title shows its number. */
    @Test
    public void d_umdPagedIntoTheLastChapter() {
        SampleBooks.openBook("论语摘抄.umd");
        Phone.press('0');
        for (int i = 0; i < 30 && !Phone.shownRows().endsWith("“君子坦荡荡，小人长戚戚。”\n"); i++) {
            Phone.press(Phone.RIGHT);
        }
        String title = SampleBooks.title();
        Phone.press('0');
        Phone.press('0');
        assertEquals(Phone.shownRows(), "论语摘抄(4)", title);
        SampleBooks.backToShelf();
    }

    /** The 3GTXT book paged to about 48%, then back into its first part: its end is shown. */
    @Test
    public void e_3gtxtPagedBackIntoThePartBefore() {
        SampleBooks.focus("诗文合集-全本.3gtxt");
        Phone.press(Phone.FIRE);
        Phone.tapToolbarButton(520);
        Phone.waitForPage("第一章　桃花源记");
        SampleBooks.focus("第一章　桃花源记");
        Phone.press(Phone.FIRE);
        Phone.waitFor("chapter 1", new Phone.Condition() {
            public boolean holds() {
                return Phone.shownRows().indexOf("第一章　桃花源记\n") >= 0;
            }
        });
        for (int i = 0; i < 30 && ReadingTest.percent() < 4800; i++) {
            Phone.press(Phone.RIGHT);
        }
        for (int i = 0; i < 10 && Phone.shownRows().replace("\n", "").indexOf("而乐亦无穷也。") < 0; i++) {
            Phone.press(Phone.LEFT);
        }
        assertTrue(Phone.shownRows(), Phone.shownRows().replace("\n", "").endsWith("而乐亦无穷也。"));
        SampleBooks.backToShelf();
    }

    /** Every row a screen counts as shown lies above the progress bar, to the book's last one. */
    @Test
    public void f_umdRowsAboveTheBar() throws Exception {
        SampleBooks.openBook("论语摘抄.umd");
        int bar = MkBookApp.controller.getBookReader().progressBar.y;
        int[] keys = {Phone.LEFT, Phone.RIGHT};
        for (int k = 0; k < keys.length; k++) {
            for (String last = ""; !last.equals(Phone.shownRows()); Phone.press(keys[k])) {
                last = Phone.shownRows();
                assertTrue(Phone.drawnAbove(bar) + "-- shown:\n" + last, Phone.drawnAbove(bar).indexOf(last) >= 0);
            }
        }
        assertTrue(Phone.shownRows(), Phone.shownRows().endsWith("戚戚。”\n"));
        SampleBooks.backToShelf();
    }

    /**
     * The 3GTXT book after a percent jump to a part's last screen goes on into the next part: the
     * part read ahead is its own, and the one not yet read is read at the turn.
     */
    @Test
    public void g_3gtxtPagedOnAfterAPercentJump() {
        open3gtxt("诗文合集-全本.3gtxt", "诗文合集(1)");
        jumpTo("26", "而乐亦无穷也。");
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.shownRows(), Phone.shownRows().startsWith("第五章　岳阳楼记\n"));
        // From the book's end to the second part's last screen: Right reads the third part again.
        jumpTo("100", "戚戚。”");
        jumpTo("54", "作师说以贻之。");
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.shownRows(), Phone.shownRows().startsWith("第七章　李白\n"));
        SampleBooks.backToShelf();
    }

    /** In the open book: the function menu's percent jump, to a screen whose rows end so. */
    static void jumpTo(String percent, final String rows) {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(577);
        Phone.waitFor("the percent", Phone.popupShows("输入跳转百分比"));
        Phone.press(Phone.DOWN);
        Phone.press('5');
        Phone.enterText(percent);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(rows, new Phone.Condition() {
            public boolean holds() {
                return Phone.shownRows().replace("\n", "").endsWith(rows);
            }
        });
    }

    /** On the shelf: opens the 3GTXT book of that file and waits for its rows under the title. */
    static void open3gtxt(String file, final String title) {
        SampleBooks.focus(file);
        Phone.press(Phone.FIRE);
        Phone.waitFor(title, new Phone.Condition() {
            public boolean holds() {
                return SampleBooks.title().equals(title) && Phone.shownRows().length() > 0;
            }
        });
    }

    /** The text in view in the local reader. */
    static TextBuffer shownText() {
        app.cache.MenuNode page = app.cache.PageCache.getInstance().getCurrent();
        return (TextBuffer) page.getTags().get(page.rowCount);
    }

    /** Rows first to last of the text in view, one a line. */
    static String rows(int first, int last) {
        TextBuffer text = shownText();
        StringBuffer sb = new StringBuffer();
        for (int i = first; i <= last; i++) {
            sb.append(text.text.substring(text.ranges[i][0], text.ranges[i][1])).append('\n');
        }
        return sb.toString();
    }

    static Object entry(String title) {
        app.core.ItemList items = app.cache.PageCache.getInstance().getCurrent().getTags();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof app.model.MenuItem && ((app.model.MenuItem) items.get(i)).titleText.equals(title)) {
                return items.get(i);
            }
        }
        return null;
    }
}
