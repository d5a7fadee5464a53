package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Phone;
import testkit.SampleBooks;

/**
 * J12: the shelf 我的书库 and its book operations menu (书籍操作, the function menu's icon 552):
 * categories made, renamed, moved into and out of, deleted; books removed from the shelf or deleted
 * with their file; properties; search by name. One phone, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        SampleBooks.layInto(Phone.phoneRoot("c"));
        SampleBooks.openLibrary();
        SampleBooks.scanPhone();
    }

    /** Opens the book operations menu for the focused entry and follows one of its entries. */
    static void operate(String entry) {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(552);
        Phone.waitFor("the book operations", Phone.popupShows("全选"));
        Phone.choose(entry);
    }

    /** 新建分类 from the function menu, named name. */
    static void newCategory(String name) {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(551);
        Phone.enterText(name);
    }

    static String entryFooter(String title) {
        app.core.ItemList items = app.cache.PageCache.getInstance().getCurrent().getTags();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof app.model.MenuItem && ((app.model.MenuItem) items.get(i)).titleText.equals(title)) {
                return ((app.model.MenuItem) items.get(i)).footer;
            }
        }
        return null;
    }

    /**
     * The shelf's pager bar dragged on to its last buttons, then the screen turned round: the bar
     * draws its first button where a tap finds it.
     */
    @Test
    public void a0_pagerBarDraggedOnThenTurnedRound() throws Exception {
        app.pager.PagerBar bar = midlet.MkBookApp.controller.menuScreen.bottomBar;
        int y = bar.y + bar.getHeight() / 2;
        Phone.drag(bar.x + bar.getWidth() - 2, y, bar.x + 2, y);
        assertTrue("the row moved on", ((Integer) Phone.field(bar, "firstVisible")).intValue() > 0);
        for (int i = 0; i < 3; i++) {
            Phone.press('0');
        }
        app.pager.PagerButton first = ((app.pager.PagerButton[]) Phone.field(bar, "buttons"))[0];
        String drawn = Phone.drawnTexts();
        assertTrue(drawn, drawn.indexOf("\n" + (bar.x + first.getLeft()) + " " + (bar.y + first.getTop()) + " 上页\n") >= 0);
    }

    @Test
    public void a_categoriesAndMovingBooks() throws Exception {
        newCategory("古文");
        Phone.waitForPage("古文\n");
        assertTrue(Phone.pageText().startsWith("古文\n"));
        assertEquals("( 0 )", entryFooter("古文"));

        SampleBooks.focus("古文选读.txt");
        operate("移动到分类");
        SampleBooks.focus("古文");
        Phone.press(Phone.FIRE);
        assertEquals("您确定要将书籍《古文选读》移动到分类古文中吗？\n确定\n取消\n", Phone.popupText());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the move", Phone.pageShows("漫画.umd"));
        assertEquals("( 1 )", entryFooter("古文"));
        assertTrue(Phone.pageText().indexOf("古文选读.txt") == -1);

        SampleBooks.focus("古文");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("返回上一级");
        assertTrue(SampleBooks.title().startsWith("古文"));
        assertTrue(Phone.pageText().indexOf("古文选读.txt") >= 0);
        SampleBooks.focus("古文选读.txt");
        operate("移出分类");
        Phone.waitFor("the shelf", Phone.pageShows("古文选读.txt"));
        assertTrue(SampleBooks.title().startsWith("我的书库"));
        assertEquals("( 0 )", entryFooter("古文"));

        SampleBooks.focus("古文");
        operate("重命名分类");
        Phone.enterText("散文");
        Phone.waitForPage("散文\n");
        assertTrue(Phone.pageText().indexOf("古文\n") == -1);

        // The renamed shelf is what the next start reads back.
        String next = Phone.runInNewJvm(NextStart.class.getName());
        assertTrue(next, next.indexOf("SHELF 散文\n论语摘抄.umd\n") >= 0);

        SampleBooks.focus("散文");
        operate("删除分类");
        assertEquals("确定要删除散文这个分类吗？\n确定\n取消\n", Phone.popupText());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the category gone", new Phone.Condition() {
            public boolean holds() {
                return !Phone.pageText().startsWith("散文");
            }
        });
        assertEquals("论语摘抄.umd\n漫画.umd\n古文诗词合集.txt\n古文选读.txt\n", Phone.pageText());
    }

    @Test
    public void b_propertiesRemoveAndDelete() {
        SampleBooks.focus("古文诗词合集.txt");
        operate("属性");
        String shown = Phone.popupText();
        assertTrue(shown, shown.indexOf("文件路径：\nc/古文诗词合集.txt\n") >= 0);
        assertTrue(shown, shown.indexOf("文件大小: \n10.22KB\n") >= 0);
        Phone.press(Phone.RIGHT_SOFT);

        operate("从书库移除");
        assertEquals("确定要删除《古文诗词合集》这本书吗？\n确定\n取消\n", Phone.popupText());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the book off the shelf", new Phone.Condition() {
            public boolean holds() {
                return Phone.pageText().indexOf("古文诗词合集") == -1;
            }
        });
        assertTrue(new File(Phone.phoneRoot("c"), "古文诗词合集.txt").exists());

        SampleBooks.focus("漫画.umd");
        operate("删除书籍和文件");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the book deleted", new Phone.Condition() {
            public boolean holds() {
                return Phone.pageText().indexOf("漫画") == -1;
            }
        });
        assertFalse(new File(Phone.phoneRoot("c"), "漫画.umd").exists());
        assertEquals("论语摘抄.umd\n古文选读.txt\n", Phone.pageText());
    }

    @Test
    public void c_searchByName() {
        Phone.tapToolbarButton(7);
        Phone.enterText("古文");
        Phone.waitFor("the results", new Phone.Condition() {
            public boolean holds() {
                return SampleBooks.title().startsWith("搜索结果");
            }
        });
        assertEquals("古文选读.txt\n", Phone.pageText());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the shelf", SampleBooks.onShelf());

        // Key # is the shelf's own search too, not the search inside a book.
        Phone.press('#');
        Phone.enterText("红楼梦");
        Phone.waitForPage("搜索结果为空!");

        // An empty name is refused with a message.
        SampleBooks.backToShelf();
        Phone.tapToolbarButton(7);
        Phone.enterText("");
        Phone.waitFor("the message", Phone.popupShows("输入不能为空！"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(midlet.MkBookApp.controller.isPopupOpen());
    }

    /** 按名称排序: the shelf in pinyin order, a title placed late that sorts first at the front. */
    @Test
    public void d_sortByName() throws Exception {
        Phone.waitFor("the shelf", SampleBooks.onShelf());
        new File(Phone.phoneRoot("c"), "古文诗词合集.txt").delete();
        String[] names = {"醉翁亭记.txt", "阿房宫赋.txt"};
        for (int i = 0; i < names.length; i++) {
            java.io.FileOutputStream out = new java.io.FileOutputStream(new File(Phone.phoneRoot("c"), names[i]));
            out.write(names[i].getBytes("GB2312"));
            out.close();
            SampleBooks.scanPhone();
        }
        assertEquals("论语摘抄.umd\n古文选读.txt\n醉翁亭记.txt\n阿房宫赋.txt\n", Phone.pageText());
        operate("按名称排序");
        Phone.waitFor("the sorted shelf", new Phone.Condition() {
            public boolean holds() {
                return !Phone.pageText().startsWith("论语");
            }
        });
        assertEquals("阿房宫赋.txt\n古文选读.txt\n论语摘抄.umd\n醉翁亭记.txt\n", Phone.pageText());
    }

    /** 按名称排序 with a category on the shelf: the category stays first. */
    @Test
    public void e_sortByNameWithACategory() {
        newCategory("小说");
        Phone.waitForPage("小说\n");
        operate("按名称排序");
        Phone.waitFor("the shelf", SampleBooks.onShelf());
        assertEquals("小说\n阿房宫赋.txt\n古文选读.txt\n论语摘抄.umd\n醉翁亭记.txt\n", Phone.pageText());
    }

    /** A rescan leaves a book filed in a category off the shelf. */
    @Test
    public void f_rescanKeepsAFiledBookInItsCategory() {
        SampleBooks.focus("古文选读.txt");
        operate("移动到分类");
        SampleBooks.focus("小说");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the move", new Phone.Condition() {
            public boolean holds() {
                return "( 1 )".equals(entryFooter("小说"));
            }
        });
        SampleBooks.scanPhone();
        assertTrue(Phone.pageText(), Phone.pageText().indexOf("古文选读.txt") == -1);
    }

    /** 按名称排序 with two categories on the shelf: both stay first. */
    @Test
    public void g_sortByNameWithTwoCategories() {
        newCategory("旧书");
        Phone.waitForPage("旧书\n");
        operate("按名称排序");
        Phone.waitFor("the shelf", SampleBooks.onShelf());
        assertEquals("旧书\n小说\n阿房宫赋.txt\n论语摘抄.umd\n醉翁亭记.txt\n", Phone.pageText());
    }

    /** 按名称排序 with a category of an empty name second on the shelf: the books are sorted. */
    @Test
    public void ga_sortByNameWithANamelessCategory() throws Exception {
        java.io.FileOutputStream out = new java.io.FileOutputStream(new File(Phone.phoneRoot("c"), "八佾.txt"));
        out.write("八佾".getBytes("GB2312"));
        out.close();
        SampleBooks.scanPhone();
        newCategory("");
        Phone.waitForPage("\n旧书\n");
        // A category made after it stands before it.
        newCategory("新书");
        Phone.waitForPage("新书\n\n旧书\n");
        operate("按名称排序");
        Phone.waitFor("the shelf", SampleBooks.onShelf());
        assertEquals("新书\n\n旧书\n小说\n阿房宫赋.txt\n八佾.txt\n论语摘抄.umd\n醉翁亭记.txt\n", Phone.pageText());
    }

    /** A category deleted with a book in it: a rescan puts the book on the shelf again. */
    @Test
    public void h_rescanAfterDeletingACategoryShelvesItsBook() {
        SampleBooks.focus("小说");
        operate("删除分类");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the category gone", new Phone.Condition() {
            public boolean holds() {
                return Phone.pageText().indexOf("小说") == -1;
            }
        });
        SampleBooks.scanPhone();
        assertTrue(Phone.pageText(), Phone.pageText().indexOf("古文选读.txt") >= 0);
    }

    /** A second start on the same phone: prints the shelf as the library shows it. */
    public static class NextStart {
        public static void main(String[] args) throws Exception {
            Phone.startKeepingPhone();
            SampleBooks.openLibrary();
            System.out.println("SHELF " + Phone.pageText());
            System.exit(0);
        }
    }
}
