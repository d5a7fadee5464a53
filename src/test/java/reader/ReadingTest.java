package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.menu.MenuCommandHandler;
import app.util.ScreenSwitcher;
import midlet.MkBookApp;
import testkit.Phone;
import testkit.SampleBooks;

/**
 * J14 with TXT books: paging through a book of two chunks, the chapter list, jumps to a percent,
 * the start and the end, search inside the book, bookmarks, recent books, the progress bar, the
 * .brf index, an empty file. One phone, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadingTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        SampleBooks.layInto(Phone.phoneRoot("c"));
        new File(Phone.phoneRoot("c"), "空白.txt").createNewFile();
        SampleBooks.openLibrary();
        SampleBooks.scanPhone();
    }

    static int percent() {
        return MkBookApp.controller.getBookReader().progressBar.percent;
    }

    @Test
    public void a_pageThroughTwoChunks() {
        SampleBooks.openBook("古文诗词合集.txt");
        assertTrue(Phone.shownRows(), Phone.shownRows().startsWith("《古文诗词合集》\n作者：佚名\n"));
        assertEquals("古文诗词合集(1)", SampleBooks.title());
        for (int i = 0; i < 40 && Phone.shownRows().indexOf("第十一章　学而") == -1; i++) {
            Phone.press(Phone.RIGHT);
        }
        // The second 8192 bytes of the file, read as the first ones ran out.
        assertTrue(Phone.shownRows(), Phone.shownRows().indexOf("第十一章　学而\n") >= 0);
        assertTrue(SampleBooks.title(), SampleBooks.title().startsWith("古文诗词合集(1"));
        app.ui.timebar.TimeProgressBar bar = MkBookApp.controller.getBookReader().progressBar;
        assertTrue(bar.isVisible() && bar.enabled);
        // Its clock reads as the status bar's does, hours and minutes in two digits each.
        String clock = (String) Phone.field(bar, "timeText");
        assertEquals(MkBookApp.controller.statusBar.timeText.replace(":", " : "), clock);
        assertTrue(String.valueOf(percent()), percent() > 7000 && percent() < 9000);
        for (int i = 0; i < 10 && Phone.shownRows().indexOf("游子吟") == -1; i++) {
            Phone.press(Phone.LEFT);
        }
        // Back in the first chunk's end, not a character lost at its line ends.
        assertTrue(Phone.shownRows(), Phone.shownRows().replace("\n", "").indexOf("谁言寸草心，报得三春晖。") >= 0);
        SampleBooks.backToShelf();
    }

    /** A tap on the lower half of the text turns a screen on, one on the upper half back. */
    @Test
    public void a_tapsTurnScreens() {
        SampleBooks.openBook("古文选读.txt");
        String first = Phone.shownRows();
        Phone.press(Phone.RIGHT);
        String second = Phone.shownRows();
        Phone.press(Phone.LEFT);
        app.reader.page.BookPageView view = MkBookApp.controller.bookView.page;
        int top = MkBookApp.controller.bookView.y + view.y;
        Phone.tap(ScreenSwitcher.screenWidth / 2, top + view.getHeight() * 3 / 4);
        assertEquals(second, Phone.shownRows());
        Phone.tap(ScreenSwitcher.screenWidth / 2, top + view.getHeight() / 4);
        assertEquals(first, Phone.shownRows());
        SampleBooks.backToShelf();
    }

    /**
     * A UTF-16 book (little-endian, with its byte order mark) of two chunks, 古文选读 and 古文诗词合集
     * one after the other: read as written, and reopened in its second chunk where it was left.
     */
    @Test
    public void a_utf16Book() throws Exception {
        String text = new String(SampleBooks.class.getResourceAsStream("/books/古文选读.txt").readAllBytes(), "GB2312")
                + new String(SampleBooks.class.getResourceAsStream("/books/古文诗词合集.txt").readAllBytes(), "UTF-8");
        FileOutputStream out = new FileOutputStream(new File(Phone.phoneRoot("c"), "古文合编.txt"));
        out.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
        out.write(text.getBytes("UTF-16LE"));
        out.close();
        SampleBooks.scanPhone();
        SampleBooks.openBook("古文合编.txt");
        assertTrue(Phone.shownRows(), Phone.shownRows().indexOf("》\n作者：陶渊明 等\n\n第一章　桃花源记\n") > 0);
        for (int i = 0; i < 60 && Phone.shownRows().indexOf("第十一章　学而") == -1; i++) {
            Phone.press(Phone.RIGHT);
        }
        final String shown = Phone.shownRows();
        assertTrue(shown, shown.indexOf("第十一章　学而\n") >= 0 && shown.indexOf('\ufffd') == -1);
        SampleBooks.backToShelf();
        SampleBooks.openBook("古文合编.txt");
        Phone.waitFor("the book where it was left", new Phone.Condition() {
            public boolean holds() {
                return Phone.shownRows().equals(shown);
            }
        });
        // Reopened on the first chunk's last screen, Right goes on into the second chunk.
        int chunk = app.cache.PageCache.getInstance().getCurrent().rowCount;
        for (int i = 0; i < 20 && app.cache.PageCache.getInstance().getCurrent().rowCount == chunk; i++) {
            Phone.press(Phone.LEFT);
        }
        final String end = Phone.shownRows();
        SampleBooks.backToShelf();
        SampleBooks.openBook("古文合编.txt");
        Phone.waitFor("the first chunk's end", new Phone.Condition() {
            public boolean holds() {
                return Phone.shownRows().equals(end);
            }
        });
        Phone.press(Phone.RIGHT);
        assertEquals(chunk, app.cache.PageCache.getInstance().getCurrent().rowCount);
        assertTrue(Phone.shownRows(), Phone.shownRows().length() > 0 && !Phone.shownRows().equals(end));
        // The bar shows the place of the first row, as it does on that screen turned back to.
        int turnedInto = percent();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        assertEquals(turnedInto, percent());
        // Reopened on the second chunk's first screen, Left at once shows the first chunk's end,
        // however the worker's take of the layout Left queued for that text meets the view's own
        // (a race, so three times over).
        final String start = Phone.shownRows();
        for (int i = 0; i < 3; i++) {
            SampleBooks.backToShelf();
            SampleBooks.openBook("古文合编.txt");
            assertEquals(start, Phone.shownRows());
            Phone.press(Phone.LEFT);
            assertEquals(end, Phone.shownRows());
            Phone.press(Phone.RIGHT);
        }
        SampleBooks.backToShelf();
    }

    @Test
    public void b_chaptersPercentStartAndEnd() {
        SampleBooks.openBook("古文选读.txt");
        Phone.tapToolbarButton(520);
        Phone.waitForPage("第六章　师说");
        assertEquals("序言\n第一章　桃花源记\n第二章　陋室铭\n第三章　爱莲说\n第四章　醉翁亭记\n第五章　岳阳楼记\n第六章　师说\n",
                Phone.pageText());
        SampleBooks.focus("第六章　师说");
        Phone.press(Phone.FIRE);
        Phone.waitFor("chapter 6", new Phone.Condition() {
            public boolean holds() {
                return Phone.shownRows().startsWith("第六章　师说\n");
            }
        });
        assertEquals("古文选读(7)", SampleBooks.title());

        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(577);
        Phone.waitFor("the percent", Phone.popupShows("输入跳转百分比"));
        int before = percent();
        Phone.press(Phone.DOWN);
        Phone.press('5');
        Phone.enterText("120");
        Phone.tapPopupButton("确定");
        // More than 100% is refused with a message, which a tap on its 返回 closes:
        // the book stays where it was.
        Phone.waitFor("the message", Phone.popupShows("你输入的百分比大于100%喔"));
        Phone.tapPopupButton("返回");
        assertFalse(MkBookApp.controller.isPopupOpen());
        assertEquals(before, percent());
        assertTrue(Phone.shownRows().startsWith("第六章　师说\n"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(577);
        Phone.press(Phone.DOWN);
        Phone.press('5');
        Phone.enterText("50");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the middle", new Phone.Condition() {
            public boolean holds() {
                return percent() == 5000 && Phone.shownRows().indexOf("巴陵") >= 0;
            }
        });
        assertEquals("古文选读(6)", SampleBooks.title());

        // The start and the end of the book (menu codes 563 and 564).
        MenuCommandHandler.getInstance().executeMenuAction(564);
        Phone.waitFor("the end", new Phone.Condition() {
            public boolean holds() {
                return Phone.shownRows().replace("\n", "").endsWith("作师说以贻之。");
            }
        });
        assertEquals(10000, percent());
        assertEquals("古文选读(7)", SampleBooks.title());
        // A screen back is in the last chapter still.
        Phone.press(Phone.LEFT);
        assertEquals("古文选读(7)", SampleBooks.title());
        MenuCommandHandler.getInstance().executeMenuAction(563);
        Phone.waitFor("the start", new Phone.Condition() {
            public boolean holds() {
                return Phone.shownRows().startsWith("《古文选读》\n");
            }
        });
        assertEquals(0, percent());

        // A long press on the text opens the function menu (the help page's quick menu).
        Phone.longPress(ScreenSwitcher.screenWidth / 2, ScreenSwitcher.screenHeight / 2);
        assertTrue(MkBookApp.controller.menuScreen.isContentOpen());
        Phone.press(Phone.LEFT_SOFT);
    }

    /** The bar at the book's end: 100% once its last row shows, the place before it paging back. */
    @Test
    public void b_percentFullAtTheEndOnly() {
        for (int i = 0; i < 40 && !Phone.shownRows().replace("\n", "").endsWith("作师说以贻之。"); i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(10000, percent());
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.LEFT);
        assertTrue(String.valueOf(percent()), percent() < 10000);
    }

    @Test
    public void c_searchInsideTheBook() throws Exception {
        SampleBooks.backToShelf();
        SampleBooks.openBook("古文诗词合集.txt");
        // # opens the search form, again after an empty keyword was refused: the form took the
        // first #'s release, so the host sends the next # as a repeat.
        Phone.press('#');
        Phone.enterText("");
        Phone.waitFor("the message", Phone.popupShows("输入不能为空！"));
        Phone.press(Phone.RIGHT_SOFT);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated('#');
        search("里仁", "已经搜索完毕了！共发现2结果！");
        assertTrue(Phone.pageText().indexOf("里仁") >= 0);

        // A search started from the results by # runs over the book and ends with its count;
        // the results shown then hold no mark of the search before.
        Phone.press('#');
        search("红楼", "共发现0结果");
        assertTrue(Phone.pageText(), Phone.pageText().indexOf("该书籍中没有搜索到该关键字！") >= 0);
        assertTrue(Phone.drawnTexts(), Phone.drawnTexts().indexOf("里仁") < 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the book", new Phone.Condition() {
            public boolean holds() {
                return SampleBooks.title().startsWith("古文诗词合集(") && Phone.shownRows().length() > 0;
            }
        });

        // 返回 on the search form opened from the book leaves the book without the results' bar.
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(511);
        Phone.command("返回");
        assertFalse(MkBookApp.controller.menuScreen.topBar.isVisible());

        // 跳转 shows the hit's chapter in the title, as that screen turned back to does.
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(511);
        search("里仁", "共发现2结果");
        tapBarButton("跳转");
        Phone.waitFor("the book", Phone.pageShows("里仁"));
        String jumped = SampleBooks.title();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        assertEquals(SampleBooks.title(), jumped);
        SampleBooks.backToShelf();
    }

    /**
     * 下一个 goes from the first batch of hits (20 or more) into the next one and stops at the last
     * hit with its message; 上一个 back over the batch's edge shows the batch before's last hit, and
     * 下一个 then the next batch's first hit again, on to the last hit's message.
     */
    @Test
    public void ca_stepsAcrossBatchesOfHits() throws Exception {
        SampleBooks.openBook("古文诗词合集.txt");
        Phone.press('#');
        Phone.enterText("者");
        final BookReader reader = MkBookApp.controller.getBookReader();
        Phone.waitFor("the first batch", new Phone.Condition() {
            public boolean holds() {
                return reader.hitExcerpts.size() >= 20 && !((Boolean) Phone.field(reader, "searching")).booleanValue();
            }
        });
        nextToTheLastHit();
        for (int i = 0; i < 20 && ((Integer) Phone.field(reader, "batchNumber")).intValue() > 1; i++) {
            tapBarButton("上一个");
        }
        assertEquals(reader.hitExcerpts.size() - 1, ((Integer) Phone.field(reader, "hitIndex")).intValue());
        assertEquals(reader.hitExcerpts.lastElement(), shownHit());
        tapBarButton("下一个");
        assertEquals(2, ((Integer) Phone.field(reader, "batchNumber")).intValue());
        assertEquals(reader.hitExcerpts.get(0), shownHit());
        nextToTheLastHit();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the book", new Phone.Condition() {
            public boolean holds() {
                return SampleBooks.title().startsWith("古文诗词合集(");
            }
        });
        SampleBooks.backToShelf();
    }

    /** Taps 下一个 (closing the search's messages) until the last hit's message, and closes it. */
    static void nextToTheLastHit() {
        for (int i = 0; i < 40 && Phone.popupText().indexOf("已经到达最后一个了") < 0; i++) {
            if (MkBookApp.controller.isPopupOpen()) {
                Phone.press(Phone.RIGHT_SOFT); // the search's end, or 正在搜索
            } else {
                tapBarButton("下一个");
            }
        }
        assertTrue(Phone.popupText(), Phone.popupText().indexOf("已经到达最后一个了") >= 0);
        Phone.press(Phone.RIGHT_SOFT);
    }

    /** The excerpt the search results show. */
    static String shownHit() {
        return ((app.model.TextNode) app.cache.PageCache.getInstance().getCurrent().getTags().get(0)).text;
    }

    /** Enters the keyword on the search form, waits for the search's end and closes its message. */
    static void search(String keyword, String end) {
        Phone.enterText(keyword);
        Phone.waitFor("the search", Phone.popupShows(end));
        Phone.press(Phone.RIGHT_SOFT);
    }

    /** Taps the button of the search results' bar (跳转 上一个 下一个 返回) with this label. */
    static void tapBarButton(String label) {
        app.pager.PagerBar bar = MkBookApp.controller.menuScreen.topBar;
        Object[] buttons = (Object[]) Phone.field(bar, "buttons");
        for (int i = 0; i < buttons.length; i++) {
            app.pager.PagerButton button = (app.pager.PagerButton) buttons[i];
            if (label.equals(Phone.field(button, "label"))) {
                Phone.tap(bar.x + button.getLeft() + button.getWidth() / 2, bar.y + button.getTop() + button.getHeight() / 2);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void d_bookmarksAndRecentBooks() {
        SampleBooks.openBook("古文选读.txt");
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        final String shown = Phone.shownRows();
        String at = SampleBooks.title();
        Phone.tapToolbarButton(313);
        assertTrue(Phone.popupText(), Phone.popupText().startsWith("已经添加书签成功了喔"));
        Phone.press(Phone.RIGHT_SOFT);
        SampleBooks.backToShelf();
        String read = LibraryTest.entryFooter("古文选读.txt");
        assertTrue(read, read.endsWith("%") && !read.equals("0.00%"));

        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(305);
        Phone.waitForPage("古文选读.txt");
        assertTrue(SampleBooks.title().startsWith("最近阅读"));
        assertEquals(read, LibraryTest.entryFooter("古文选读.txt"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the book where it was left", new Phone.Condition() {
            public boolean holds() {
                return Phone.shownRows().equals(shown);
            }
        });
        assertEquals(at, SampleBooks.title());

        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(312);
        Phone.waitFor("the bookmarks", new Phone.Condition() {
            public boolean holds() {
                return SampleBooks.title().startsWith("我的书签");
            }
        });
        assertEquals("( 1 )", LibraryTest.entryFooter("古文选读.txt"));
        SampleBooks.focus("古文选读.txt");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("返回上一级");
        assertEquals(read, LibraryTest.entryFooter("古文选读.txt"));
        SampleBooks.focus("古文选读.txt");
        LibraryTest.operate("删除书签");
        assertTrue(Phone.popupText(), Phone.popupText().startsWith("确定要删除《古文选读.txt》这本书的书签吗？"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the bookmark gone", new Phone.Condition() {
            public boolean holds() {
                return LibraryTest.entryFooter("古文选读.txt") == null;
            }
        });
        // Back from the bookmarks to the book they were opened from, then to the shelf.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the book", Phone.pageShows("《古文选读》"));
        SampleBooks.backToShelf();
    }

    /** The entries of the page shown. */
    static int entries() {
        int n = 0;
        for (int i = 0; i < app.cache.PageCache.getInstance().getCurrent().getTags().size(); i++) {
            if (app.cache.PageCache.getInstance().getCurrent().getTags().get(i) instanceof app.model.MenuItem) {
                n++;
            }
        }
        return n;
    }

    /**
     * 列表项数 (the settings panel) is the entries a list page shows, the chapter list's too; the
     * installer list's one long page ends with it.
     */
    @Test
    public void d_listItemsPerPage() {
        Phone.Condition chapterList = new Phone.Condition() {
            public boolean holds() {
                return SampleBooks.title().startsWith("目录") && entries() > 0;
            }
        };
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(101);
        Phone.waitFor("the end of the scan", Phone.popupShows("扫描完毕！"));
        Phone.press(Phone.RIGHT_SOFT);
        SampleBooks.backToShelf();
        SampleBooks.openBook("古文诗词合集.txt");
        Phone.tapToolbarButton(520);
        Phone.waitFor("the chapters", chapterList);
        // 序言 and 14 chapters, 10 a page.
        assertTrue(Phone.pageText(), entries() <= 10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the book", new Phone.Condition() {
            public boolean holds() {
                return SampleBooks.title().startsWith("古文诗词合集(") && Phone.shownRows().length() > 0;
            }
        });
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(6);
        app.ixvelio.ReadSettingPanel panel = MkBookApp.controller.menuScreen.settingsPanel;
        Phone.drag(2, panel.getHeight() - 2, 2, 2);
        app.ixvelio.ReadSettingPanelTest.tapSlider(panel, 3, 0.5); // 列表项数 20
        Phone.press(Phone.RIGHT_SOFT); // back to the function menu
        Phone.press(Phone.LEFT_SOFT); // closed
        Phone.tapToolbarButton(520);
        Phone.waitFor("the chapters", chapterList);
        assertEquals(Phone.pageText(), 15, entries());
        Phone.press(Phone.RIGHT_SOFT);
        SampleBooks.backToShelf();
    }

    /** Another book chosen from 最近阅读 opened over a book: the book left keeps its place. */
    @Test
    public void d_recentBookChosenWhileReading() {
        SampleBooks.openBook("古文选读.txt");
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        final String shown = Phone.shownRows();
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(305);
        Phone.waitForPage("古文诗词合集.txt");
        SampleBooks.openBook("古文诗词合集.txt");
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(305);
        Phone.waitForPage("古文选读.txt");
        SampleBooks.focus("古文选读.txt");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the book where it was left", new Phone.Condition() {
            public boolean holds() {
                return Phone.shownRows().equals(shown);
            }
        });
        SampleBooks.backToShelf();
    }

    @Test
    public void e_indexWrittenOnceThenReused() throws Exception {
        File index = new File(Phone.phoneRoot("c"), "txtTemp/古文选读.txt.brf");
        assertTrue(index.exists());
        RandomAccessFile file = new RandomAccessFile(index, "rw");
        assertEquals("complete", 1, file.read());
        // The preface's title, rewritten in place: a rebuilt index would name it 序言 again.
        byte[] bytes = new byte[(int) file.length()];
        file.seek(0);
        file.readFully(bytes);
        String text = new String(bytes, "ISO-8859-1");
        int at = text.indexOf(new String("序言".getBytes("UTF-8"), "ISO-8859-1"));
        file.seek(at);
        file.write("前言".getBytes("UTF-8"));
        file.close();
        SampleBooks.openBook("古文选读.txt");
        Phone.tapToolbarButton(520);
        Phone.waitForPage("第六章　师说");
        assertTrue(Phone.pageText().startsWith("前言\n第一章　桃花源记\n"));
        Phone.press(Phone.RIGHT_SOFT);
        SampleBooks.backToShelf();
    }

    @Test
    public void f_fontSizeAndRotation() {
        SampleBooks.openBook("古文选读.txt");
        Phone.press(Phone.RIGHT);
        final String top = Phone.shownRows().substring(0, 6);
        final int rows = Phone.shownRows().split("\n").length;
        // The large font (the settings panel's 文字大小): fewer rows, from the same place.
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(6);
        app.ixvelio.ReadSettingPanel panel = MkBookApp.controller.menuScreen.settingsPanel;
        app.ixvelio.ReadSettingPanelTest.tapSlider(panel, 0, 0.99);
        Phone.waitFor("the large font", new Phone.Condition() {
            public boolean holds() {
                return Phone.shownRows().startsWith(top) && Phone.shownRows().split("\n").length < rows;
            }
        });
        app.ixvelio.ReadSettingPanelTest.tapSlider(panel, 0, 0.5);
        // Back closes the panel to the menu, and back again the menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        // The 0 key turns the screen; three turns bring it back, still at the same place.
        for (int i = 1; i <= 3; i++) {
            Phone.press('0');
            assertEquals(i % 3, app.core.AppConfig.rotation);
            Phone.waitFor("the turned page", new Phone.Condition() {
                public boolean holds() {
                    return Phone.shownRows().startsWith(top);
                }
            });
        }
        SampleBooks.backToShelf();
    }

    /**
     * The line gap slid back and forth on the settings panel (each slide lays the page out again
     * per step of 2): the book is still shown where it was read.
     */
    @Test
    public void f_lineGapChangesKeepThePlace() {
        SampleBooks.openBook("古文选读.txt");
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        String top = Phone.shownRows().substring(0, 6);
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(6);
        app.ixvelio.ReadSettingPanel panel = MkBookApp.controller.menuScreen.settingsPanel;
        for (int i = 0; i < 5; i++) {
            app.ixvelio.ReadSettingPanelTest.tapSlider(panel, 1, 0.99); // 文字行距 10
            app.ixvelio.ReadSettingPanelTest.tapSlider(panel, 1, 0.05); // 2
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.shownRows(), Phone.shownRows().startsWith(top));
        SampleBooks.backToShelf();
    }

    /** Turned by the 0 key, every row of the text is drawn right of the side strip. */
    @Test
    public void f_turnedRowsClearOfTheSideStrip() throws Exception {
        SampleBooks.openBook("古文选读.txt");
        Phone.press('0');
        Phone.waitFor("the turned page", new Phone.Condition() {
            public boolean holds() {
                return app.core.AppConfig.rotation == 1 && Phone.shownRows().length() > 0;
            }
        });
        String rows = "\n" + Phone.shownRows();
        String[] drawn = Phone.drawnTexts().split("\n");
        int checked = 0;
        for (int i = 0; i < drawn.length; i++) {
            String[] at = drawn[i].split(" ", 3);
            if (at.length == 3 && at[2].trim().length() > 0 && rows.indexOf("\n" + at[2].trim() + "\n") >= 0) {
                assertTrue(drawn[i], Integer.parseInt(at[0]) >= app.core.AppConfig.toolBarHeight);
                checked++;
            }
        }
        assertTrue(checked > 1);
        Phone.press('0');
        Phone.press('0');
        SampleBooks.backToShelf();
    }

    @Test
    public void g_emptyFile() {
        SampleBooks.focus("空白.txt");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the message", Phone.popupShows("该文件为空文件或者已经损坏的"));
        Phone.press(Phone.RIGHT_SOFT);
        SampleBooks.openBook("古文选读.txt");
        // Back from the book to the shelf, and from the shelf to the home page.
        SampleBooks.backToShelf();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("本地看书");
    }

    /** The 网上看书 icon while reading: the book is closed at its place, online text breaks its lines. */
    @Test
    public void h_onlineFromABookAndBack() throws Exception {
        Phone.focusEntry("本地看书");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the shelf", Phone.pageShows("古文选读.txt"));
        SampleBooks.openBook("古文选读.txt");
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        String top = Phone.shownRows().substring(0, 6);
        Phone.tapOnlineIcon();
        assertFalse("the menu closed", MkBookApp.controller.menuScreen.isContentOpen());
        Phone.waitFor("the registration page", Phone.pageShows("注册成功"));
        assertTrue(Phone.drawnTexts().indexOf('\u00a7') == -1);

        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(70);
        Phone.waitFor("the shelf", Phone.pageShows("古文选读.txt"));
        SampleBooks.openBook("古文选读.txt");
        assertTrue(Phone.shownRows(), Phone.shownRows().startsWith(top));
    }

    /**
     * Help over an open TXT book breaks its lines at '§'; back in the book, a chapter chosen breaks
     * its lines at the book's line ends again.
     */
    @Test
    public void i_helpOverATxtBookAndBack() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(19);
        Phone.waitForPage("【产品简介】");
        assertTrue(Phone.drawnTexts().indexOf('\u00a7') == -1);
        Phone.press(Phone.RIGHT_SOFT);
        SampleBooks.jumpToChapter("第六章　师说");
    }

    /**
     * Key 3 in the local reader goes back as the right soft key does: the book to the shelf, and
     * the shelf, a book read there or not, to the online page it was opened over.
     */
    @Test
    public void j_key3FromABookAndFromTheShelfToTheOnlinePageUnderIt() throws Exception {
        Phone.tapOnlineIcon();
        Phone.waitForAfterRegistration("欢迎光临书城");
        Phone.focusEntry("分类");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("古文（1本）");
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(70);
        Phone.waitFor("the shelf", SampleBooks.onShelf());
        SampleBooks.openBook("古文选读.txt");
        Phone.press('3');
        Phone.waitFor("the shelf", SampleBooks.onShelf());
        Phone.press('3');
        Phone.waitForPage("古文（1本）");
        assertTrue("the shelf's pager is gone", Phone.drawnTexts().indexOf("跳页") == -1);
    }
}
