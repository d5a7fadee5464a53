/*
 * These tests save each record layout through AppRecordStore (or, for chapter pages, through
 * MenuNode) and read it back with its matching reader, all on the emulator's file-backed RMS. The
 * tests share the one running app and its store. Each test writes its own records before reading,
 * so none depends on another's data or on the order the tests run in.
 */
package store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import app.cache.MenuNode;
import app.core.AppConfig;
import app.core.ItemList;
import app.model.MenuItem;
import testkit.Phone;

/** Each record layout read back by its own reader, on the emulator's RMS. */
public class AppRecordStoreTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void onlineBookmarksAndRecentPages() {
        AppRecordStore rs = AppRecordStore.getInstance();
        rs.saveBookmark(new String[] {"a", "http://h/a", "1", "2"}, -1);
        rs.saveBookmark(new String[] {"b", "http://h/b", "3", "4"}, -1);
        // Index -1 appends, and index 1 replaces the second bookmark: the asserts expect two
        // bookmarks, with b2 in slot 1.
        rs.saveBookmark(new String[] {"b2", "http://h/b", "5", "6"}, 1);
        rs.clear();
        String[][] marks = rs.getBookmarks();
        assertEquals(2, marks.length);
        assertArrayEquals(new String[] {"b2", "http://h/b", "5", "6"}, marks[1]);
        // Removing slot 0 shifts b2 to the front.
        rs.removeBookmark(marks, 0);
        rs.clear();
        assertEquals("b2", rs.getBookmarks()[0][0]);

        rs.addRecord(new String[] {"x", "http://h/x"});
        rs.addRecord(new String[] {"y", "http://h/y"});
        // Re-adding a URL already in the list moves it to the front under its new title. Three
        // adds over two URLs give two entries, newest first.
        rs.addRecord(new String[] {"x again", "http://h/x"});
        rs.clear();
        String[][] recent = rs.getLastRead();
        assertEquals(2, recent.length);
        assertEquals("x again", recent[0][0]);
        assertEquals("y", recent[1][0]);
        rs.removeLastRead(recent, 0);
        // Removes the one entry left, read afresh, after the first removal.
        rs.removeLastRead(rs.getLastRead(), 0);
        rs.clear();
        // An emptied list reads back as null, not as an empty array.
        assertNull(rs.getLastRead());
    }

    @Test
    public void settingsAreReadBackIntoAppConfig() {
        AppRecordStore rs = AppRecordStore.getInstance();
        // The second argument picks the setting: 2 lands in fontSizeIndex from the fourth
        // argument, 13 in skinIndex from the byte, and 17 in lineSpacing from the fifth argument.
        rs.saveSetting("LocalSetting", 2, 0, (byte) 0, 0, null, null, false);
        rs.saveSetting("LocalSetting", 13, 0, (byte) 2, 0, null, null, false);
        rs.saveSetting("LocalSetting", 17, 1, (byte) 0, 7, null, null, false);
        // The values are set apart from the saved ones, so the asserts prove that load overwrote
        // them.
        AppConfig.fontSizeIndex = 1;
        AppConfig.skinIndex = 0;
        AppConfig.lineSpacing = 2;
        AppConfig.rotation = 1;
        rs.load();
        assertEquals(0, AppConfig.fontSizeIndex);
        assertEquals(2, AppConfig.skinIndex);
        assertEquals(7, AppConfig.lineSpacing);
        // Never saved: keeps its value.
        assertEquals(1, AppConfig.rotation);
    }

    @Test
    public void datesShelfListsAndSearchHits() {
        ItemList dates = new ItemList();
        ItemList counters = new ItemList();
        dates.add("2026-12-17");
        counters.add(new int[] {1, 2, 3, 4});
        AppRecordStore.saveDates(dates, counters);
        // The dates and counters come back as one flat list: the date at 0, then the four counters
        // as Integers at 1 to 4.
        ItemList flat = AppRecordStore.loadItemList();
        assertEquals("2026-12-17", flat.get(0));
        assertEquals(new Integer(4), flat.get(4));

        ItemList books = new ItemList();
        MenuItem book = new MenuItem();
        book.titleText = "book.txt";
        book.extra = "lReader://opFile?path=file:///c/book.txt";
        books.add(book);
        ItemList[] categories = {books, null};
        // The null second category must survive the round trip as null.
        AppRecordStore.saveLists(books, new int[] {3, -1}, categories);
        ItemList parts = AppRecordStore.loadMain();
        assertEquals("book.txt", ((MenuItem) ((ItemList) parts.get(0)).get(0)).titleText);
        assertArrayEquals(new int[] {3, -1}, (int[]) parts.get(1));
        ItemList[] lists = (ItemList[]) parts.get(2);
        assertEquals(book.extra, ((MenuItem) lists[0].get(0)).extra);
        assertNull(lists[1]);

        ItemList positions = new ItemList();
        positions.add(new int[] {10, 20});
        ItemList excerpts = new ItemList();
        excerpts.add("……天下……");
        AppRecordStore.saveHits(2, positions, excerpts);
        // Element 0 holds the excerpts and element 1 the positions, the reverse of saveHits'
        // argument order.
        ItemList[] hits = AppRecordStore.readPage(2);
        assertEquals("……天下……", hits[0].get(0));
        assertArrayEquals(new int[] {10, 20}, (int[]) hits[1].get(0));
        // A page with no saved hits still yields lists, empty ones.
        assertEquals(0, AppRecordStore.readPage(3)[0].size());
    }

    /** loadAll leaves no record listener on the store it read. */
    @Test
    public void loadAllLeavesNoListenerBehind() {
        RecordStoreWrapper downloads = new RecordStoreWrapper("loadAllListeners");
        downloads.addRecord(new byte[] {0});
        downloads.loadAll();
        // A second loadAll would leave a stacked listener if the first one stayed.
        downloads.loadAll();
        Object store = Phone.field(downloads, "store");
        java.util.Vector listeners = (java.util.Vector) Phone.field(store, "recordListeners");
        assertEquals(0, listeners == null ? 0 : listeners.size());
        downloads.close();
    }

    @Test
    public void chapterPagesRoundTripThroughTheirRecordKey() {
        String url = AppConfig.baseUrl + "book30/Auto?na=Book_Page&bookid=1001&p=3&lS=2&from=1";
        MenuNode stored = new MenuNode();
        stored.setUrl(url);
        // The record's key comes from the URL, so a fresh node given the same URL finds the data.
        stored.saveData(new byte[] {1, 2, 3}, url);
        MenuNode again = new MenuNode();
        again.setUrl(url);
        assertArrayEquals(new byte[] {1, 2, 3}, again.loadData());
        // Read once: the record is gone afterwards.
        MenuNode third = new MenuNode();
        third.setUrl(url);
        assertNull(third.loadData());
    }
}
