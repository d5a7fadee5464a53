package app.cache;

import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Phone;

/** The tree of visited pages: a page that replaces another takes its place. */
public class PageCacheTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static MenuNode page(int kind, String url) {
        MenuNode node = new MenuNode();
        node.setKind((byte) kind);
        node.setUrl(url);
        node.getTags().add("entry");
        return node;
    }

    @Test
    public void aReplacedPageTakesItsPlace() {
        PageCache cache = new PageCache();
        MenuNode home = page(0, "http://reader.example/home");
        cache.insertPage(home, false);
        MenuNode a = page(1, "http://reader.example/a");
        MenuNode b = page(1, "http://reader.example/b");
        cache.insertPage(a, false);
        cache.insertPage(b, false);
        cache.insertPage(page(1, "http://reader.example/c"), false);
        // Back on b, b comes again: the new b stands second among home's pages.
        cache.setCurrent(b);
        MenuNode again = page(1, "http://reader.example/b");
        cache.insertPage(again, false);
        assertSame(again, home.childAt(1));

        // A home page of another address in place of the head, with no page above it.
        cache.setCurrent(home);
        MenuNode other = page(0, "http://reader.example/other");
        cache.insertPage(other, false);
        assertSame(other, cache.getHead());
        assertSame(other, cache.getCurrent());
    }
}
