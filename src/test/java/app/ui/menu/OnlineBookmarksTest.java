/*
 * Opens the first chapter of an online book once for the whole class. The tests then run in name
 * order and depend on one another. a adds a bookmark at a scrolled row, opens it back at that row,
 * renames it and deletes it. b opens and then deletes the chapter's entry in recent reading, which
 * a's reading put there. c taps the wrapped part of a footer link and counts the guide page
 * requests. text() finds the current page's laid-out TextBuffer, and firstShown() reads the first
 * row shown from it, so row positions can be compared before and after a bookmark is opened.
 */
package app.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.cache.MenuNode;
import app.cache.PageCache;
import app.core.AppConfig;
import app.model.TextBuffer;
import testkit.Phone;

/**
 * J7: online bookmarks (menu codes 13 add, 12 list) and recent reading (hot key 1 list): an entry
 * of either list offers open, edit (79, bookmarks only) and delete (80, 81).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineBookmarksTest {

    /**
     * Used both to check which page is current and to find the chapter's entry in recent reading.
     */
    private static final String CHAPTER_1 = "第一章　桃花源记";

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
        Phone.openOnlineHome();
        Phone.focusEntry("《古文");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("开始阅读");
        Phone.focusEntry("开始阅读");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("下一章");
        // Waiting for laid-out text rather than the title ensures the row ranges exist before
        // firstShown reads them.
        Phone.waitFor("the chapter text", new Phone.Condition() {
            public boolean holds() {
                return text() != null;
            }
        });
    }

    @Test
    public void a_addListOpenEditAndDeleteABookmark() throws Exception {
        // Scrolling two screens makes the saved row greater than zero, so the later equality check
        // cannot pass just by reopening at the top.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT); // two screens down the chapter
        int shown = firstShown();
        assertTrue(shown > 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(313); // 添加书签
        Phone.enterText("桃花源");
        assertTrue(Phone.popupText(), Phone.popupText().startsWith("您已经成功添加书签!"));
        Phone.press(Phone.RIGHT_SOFT);

        // Leaving for chapter 2 makes opening the bookmark load chapter 1 again.
        Phone.focusEntry("下一章");
        Phone.press(Phone.FIRE);
        waitForTitle("第二章　陋室铭");
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(312); // 书签
        Phone.waitForPage("桃花源");
        Phone.focusEntry("桃花源");
        Phone.press(Phone.FIRE);
        Phone.choose("打开");
        // Both the title and the laid-out text are needed, because firstShown reads the text's
        // ranges.
        Phone.waitFor("the bookmarked chapter at the saved row", new Phone.Condition() {
            public boolean holds() {
                return CHAPTER_1.equals(PageCache.getInstance().getCurrent().getTitle()) && text() != null;
            }
        });
        // The bookmark must restore the same first row that was shown when it was added.
        assertEquals(shown, firstShown());

        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(312);
        Phone.focusEntry("桃花源");
        Phone.press(Phone.FIRE);
        Phone.choose("编辑书签");
        Phone.enterText("桃花源记");
        Phone.waitForPage("桃花源记");
        Phone.focusEntry("桃花源记");
        Phone.press(Phone.FIRE);
        Phone.choose("删除");
        Phone.waitForPage("书签列表为空");
    }

    @Test
    public void b_listOpenAndDeleteRecentReading() throws Exception {
        Phone.press('1'); // 最近阅读
        waitForTitle("最近阅读");
        // Chapter 1 is listed because test a read it.
        assertTrue(Phone.pageText(), Phone.pageText().indexOf(CHAPTER_1) >= 0);
        Phone.focusEntry(CHAPTER_1);
        Phone.press(Phone.FIRE);
        Phone.choose("打开");
        Phone.waitFor("the chapter", new Phone.Condition() {
            public boolean holds() {
                return CHAPTER_1.equals(PageCache.getInstance().getCurrent().getTitle()) && text() != null;
            }
        });

        Phone.press('1');
        waitForTitle("最近阅读");
        Phone.focusEntry(CHAPTER_1);
        Phone.press(Phone.FIRE);
        Phone.choose("删除");
        // Waits until recent reading is shown again without the entry, since the delete brings the
        // list back.
        Phone.waitFor("the entry gone", new Phone.Condition() {
            public boolean holds() {
                return "最近阅读".equals(PageCache.getInstance().getCurrent().getTitle()) && Phone.pageText().indexOf(CHAPTER_1) < 0;
            }
        });
    }

    @Test
    public void c_aTapOnAWrappedFooterLinksLaterRow() throws Exception {
        Phone.press('1');
        waitForTitle("最近阅读");
        // At 176 px the footer's 精品导读 goes on below its first row, drawn from the left edge.
        String[] drawn = Phone.drawnTexts().split("\n");
        // Each drawn line is "x y text"; a split limit of 3 keeps any spaces in the text. A row at
        // x 8 whose text is a tail of 精品导读 is the wrapped part of the link.
        for (int i = 0; i < drawn.length; i++) {
            String[] text = drawn[i].split(" ", 3);
            if (text.length == 3 && text[0].equals("8") && "精品导读".endsWith(text[2])) {
                int guides = Phone.requests("na=Guide_Page");
                // Taps the middle of the wrapped part, half a font height below its y; exactly one
                // more guide page request must follow.
                Phone.tap(8 + AppConfig.currentFont.stringWidth(text[2]) / 2, Integer.parseInt(text[1]) + AppConfig.currentFontHeight / 2);
                assertEquals(guides + 1, Phone.requests("na=Guide_Page"));
                return;
            }
        }
        // Reached only when no wrapped row of the link was drawn.
        throw new AssertionError("精品导读 keeps to one row:\n" + Phone.drawnTexts());
    }

    private static void waitForTitle(final String title) {
        Phone.waitFor("the page " + title, new Phone.Condition() {
            public boolean holds() {
                return title.equals(PageCache.getInstance().getCurrent().getTitle());
            }
        });
    }

    /** The current page's chapter text, or null until it is laid out. */
    private static TextBuffer text() {
        MenuNode page = PageCache.getInstance().getCurrent();
        // Guards against a null page or null tags and returns the first TextBuffer tag whose
        // ranges are set. For example, with tags [link, buffer whose ranges are null, buffer whose
        // ranges are set], it returns the third tag.
        for (int i = 0; page != null && page.getTags() != null && i < page.getTags().size(); i++) {
            if (page.getTags().get(i) instanceof TextBuffer && ((TextBuffer) page.getTags().get(i)).ranges != null) {
                return (TextBuffer) page.getTags().get(i);
            }
        }
        return null;
    }

    /** Where the first row shown begins in the chapter text. */
    private static int firstShown() {
        TextBuffer text = text();
        // Takes the start of the first row shown from ranges[rowCount][0]. Callers wait for text()
        // to be non-null first; otherwise text is null and this line throws.
        return text.ranges[text.rowCount][0];
    }
}
