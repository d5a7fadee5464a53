package store;

import app.core.AppConfig;
import app.core.ItemList;
import app.model.MenuItem;
import app.skin.SkinCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The app's record stores. Errors from the record store are swallowed silently.
 *
 * Stores and what they hold:
 * - "LocalSetting" and "aboutdownload": one typed setting per record ID, written by saveSetting
 *   (RecordStoreWrapper layout). "LocalSetting" is read back by load(), "aboutdownload" by
 *   SplashScreen. LocalSetting IDs: 2 fontSizeIndex, 3 and 4 the account and password (Strings, account
 *   and password), 5 cacheSizeIndex, 6 imageMode, 7 listSizeIndex, 13
 *   skinIndex, 18 rotation, 19 prefetchCount, 21 fullScreenMode, 22 registerDeclined (bytes), 17 lineSpacing
 *   (int), 24 netType (byte) or brfFolderUrl (String).
 * - "BookMark" and "LastRead": the online bookmarks {name, url, row, offset} and the recently read
 *   pages {title, url}, each list in record 1 as a count and then, per entry, a field count and its
 *   UTF fields. getBookmarks and getLastRead read them back.
 * - AppConfig.localTotalKey ("LocalTotal"): the dated counters of saveDates, record 1 holding a
 *   count and per entry a UTF date and four ints. loadItemList reads it back.
 * - "LocalBook" (saveLists / loadMain), "LocalMark" (saveBookmarks / loadBookmarks) and
 *   "LocalRecent" (saveRecent / loadRecent): the local library's item lists, see writeItems.
 * - "search_Local": one record per batch of search hits, see saveHits / readPage.
 * - Any other name, one byte record in record 1 of the store of that name: save / load, or a
 *   UTF-8 string through saveRecord / loadRecord; deleteRecord drops the store. The page records
 *   use FileNameUtil.buildRecordKey names. "PageData" is written by
 *   MenuCommandHandler.saveUserData and read back with load("PageData"): an int and that many UTF
 *   history URLs, an int and that many int pairs (positions), a byte 1 (the reader was open, and
 *   nothing follows) or 0, then an int length and that many bytes of the RecordEncoder-encoded
 *   current page (length 0: nothing follows), then an int row, an int offset and an int flag; with
 *   flag 1 the PageSyncQueue lists follow, as PageSyncQueue.restoreState reads them.
 */
public final class AppRecordStore {

    private static AppRecordStore instance = null;

    /** The two online lists as last read or written; null stands for an empty list. */
    private String[][] bookmarks = null;
    private String[][] lastRead = null;

    /** False until the two lists are read, and again after clear(). */
    private boolean listsRead = false;

    private AppRecordStore() {
    }

    public static AppRecordStore getInstance() {
        if (instance == null) {
            instance = new AppRecordStore();
        }
        return instance;
    }

    // ===== typed settings =====

    /**
     * Writes one setting into record recordId of store storeName: type 0 writes byteValue, 1 writes
     * intValue, 2 writes stringValue and 4 writes flag. The records up to recordId are reserved first, because
     * RecordStoreWrapper's put methods only overwrite existing records.
     */
    public final void saveSetting(String storeName, int recordId, int type, byte byteValue, int intValue, String stringValue,
            Object unused, boolean flag) {
        RecordStoreWrapper records = new RecordStoreWrapper(storeName);
        if (records.size() < recordId) {
            records.reserveRecords(recordId - records.size());
        }

        switch (type) {
            case 0:
                records.putByte(recordId, byteValue);
                break;
            case 1:
                records.putInt(recordId, intValue);
                break;
            case 2:
                records.putString(recordId, stringValue);
                break;
            case 4:
                records.putBoolean(recordId, flag);
                break;
        }
        records.release();
    }

    /**
     * Reads the settings saved under "LocalSetting" back into AppConfig, then the two online
     * lists. A setting that was never saved keeps its default.
     */
    public final void load() {
        RecordStoreWrapper records = new RecordStoreWrapper("LocalSetting");
        if (records.size() != 0) {
            if (records.getRecord(2) != null) AppConfig.fontSizeIndex = records.getByte(2);
            if (records.getRecord(3) != null) AppConfig.account = records.getString(3);
            if (records.getRecord(4) != null) AppConfig.password = records.getString(4);
            if (records.getRecord(5) != null) AppConfig.cacheSizeIndex = records.getByte(5);
            if (records.getRecord(6) != null) AppConfig.imageMode = records.getByte(6);
            if (records.getRecord(7) != null) AppConfig.listSizeIndex = records.getByte(7);
            // The list pages read the items per page (列表项数) as fenlie.
            AppConfig.fenlie = (AppConfig.listSizeIndex + 1) * 10;
            if (records.getRecord(13) != null) AppConfig.skinIndex = records.getByte(13);
            if (records.getRecord(17) != null) AppConfig.lineSpacing = records.getInt(17);
            if (records.getRecord(18) != null) AppConfig.rotation = records.getByte(18);
            if (records.getRecord(19) != null) AppConfig.prefetchCount = records.getByte(19);
            if (records.getRecord(21) != null) AppConfig.fullScreenMode = records.getByte(21);
            if (records.getRecord(22) != null) AppConfig.registerDeclined = records.getByte(22);
            // Record 24 is written both as the byte netType (on exit) and as the String brfFolderUrl
            // (app.reader4.BookReader). Each read falls back to its default when the record holds
            // the other: a one-byte record reads as the String "", and a String record's first
            // byte is the high byte of its length, 0 for any short path.
            if (records.getRecord(24) != null) {
                AppConfig.netType = records.getByte(24);
                AppConfig.brfFolderUrl = records.getString(24);
            }
        }
        records.release();
        this.readLists();
    }

    // ===== online bookmarks and recently read pages =====

    private void readLists() {
        this.bookmarks = readTable("BookMark");
        this.lastRead = readTable("LastRead");
        this.listsRead = true;
    }

    /**
     * Writes both lists back to their stores.
     */
    public final void flush() {
        if (this.listsRead) {
            writeTable("BookMark", this.bookmarks);
            writeTable("LastRead", this.lastRead);
        }
    }

    /**
     * Forgets the lists held in memory, so the next call reads them from the stores again.
     */
    public final void clear() {
        this.bookmarks = null;
        this.lastRead = null;
        this.listsRead = false;
    }

    /**
     * Entries {name, url, row, offset}, or null when there are none.
     */
    public final String[][] getBookmarks() {
        if (!this.listsRead) {
            this.readLists();
        }
        return this.bookmarks;
    }

    /**
     * Entries {title, url}, newest first, or null when there are none.
     */
    public final String[][] getLastRead() {
        if (!this.listsRead) {
            this.readLists();
        }
        return this.lastRead;
    }

    /**
     * Index -1 adds entry at the end; any other index replaces that entry.
     */
    public final void saveBookmark(String[] entry, int index) {
        String[][] list = this.getBookmarks();
        if (list != null && index >= 0 && index < list.length) {
            list[index] = entry;
        } else {
            list = insert(list, list == null ? 0 : list.length, entry);
        }
        this.bookmarks = list;
        writeTable("BookMark", list);
    }

    public final void removeBookmark(String[][] list, int index) {
        if (list == null || index < 0 || index >= list.length) {
            return;
        }
        this.bookmarks = remove(list, index);
        writeTable("BookMark", this.bookmarks);
    }

    /**
     * Puts row {title, url} first in the recently read list and drops an older entry with the same
     * url.
     */
    public final void addRecord(String[] row) {
        String[][] list = this.getLastRead();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i][1].equals(row[1])) {
                    list = remove(list, i);
                    break;
                }
            }
        }
        this.lastRead = insert(list, 0, row);
        writeTable("LastRead", this.lastRead);
    }

    public final void removeLastRead(String[][] list, int index) {
        if (list == null || index < 0 || index >= list.length) {
            return;
        }
        this.lastRead = remove(list, index);
        writeTable("LastRead", this.lastRead);
    }

    /** A copy of list with entry put at index; a null list counts as empty. */
    private static String[][] insert(String[][] list, int index, String[] entry) {
        int length = (list == null) ? 0 : list.length;
        String[][] result = new String[length + 1][];
        for (int i = 0; i < index; i++) {
            result[i] = list[i];
        }
        result[index] = entry;
        for (int i = index; i < length; i++) {
            result[i + 1] = list[i];
        }
        return result;
    }

    /** A copy of list without entry index, or null when nothing is left. */
    private static String[][] remove(String[][] list, int index) {
        if (list.length == 1) {
            return null;
        }
        String[][] result = new String[list.length - 1][];
        for (int i = 0, j = 0; i < list.length; i++) {
            if (i != index) {
                result[j++] = list[i];
            }
        }
        return result;
    }

    private static void writeTable(String name, String[][] table) {
        if (table == null) {
            deleteRecord(name);
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(table.length);
            for (int i = 0; i < table.length; i++) {
                out.writeInt(table[i].length);
                for (int j = 0; j < table[i].length; j++) {
                    out.writeUTF(table[i][j] == null ? "" : table[i][j]);
                }
            }
            out.close();
            save(name, bos.toByteArray());
        } catch (IOException e) {
        }
    }

    private static String[][] readTable(String name) {
        byte[] data = load(name);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readInt();
            if (count == 0) {
                return null;
            }
            String[][] table = new String[count][];
            for (int i = 0; i < count; i++) {
                table[i] = new String[in.readInt()];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = in.readUTF();
                }
            }
            return table;
        } catch (IOException e) {
            return null;
        }
    }

    // ===== dated counters =====

    /**
     * Saves the parallel lists of dates (String) and their int[4] counters under
     * AppConfig.localTotalKey.
     */
    public static void saveDates(ItemList dates, ItemList counters) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(dates.size());
            for (int i = 0; i < dates.size(); i++) {
                out.writeUTF((String) dates.elementAt(i));
                int[] values = (int[]) counters.elementAt(i);
                for (int j = 0; j < 4; j++) {
                    out.writeInt(values[j]);
                }
            }
            out.close();
            save(AppConfig.localTotalKey, bos.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * What saveDates wrote, flat: each date followed by its four counters as Integers. Null when
     * nothing is stored or the record cannot be read.
     */
    public static ItemList loadItemList() {
        byte[] data = load(AppConfig.localTotalKey);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readInt();
            ItemList list = new ItemList(count * 5);
            for (int i = 0; i < count; i++) {
                list.addElement(in.readUTF());
                for (int j = 0; j < 4; j++) {
                    list.addElement(new Integer(in.readInt()));
                }
            }
            return list;
        } catch (IOException e) {
            return null;
        }
    }

    // ===== local library lists =====

    /**
     * Saves the shelf: the book list, its ids and the per-category lists.
     */
    public static void saveLists(ItemList list, int[] ids, ItemList[] lists) {
        writeItems("LocalBook", list, ids, lists);
    }

    /**
     * The three parts saveLists wrote, or an empty list when none are stored.
     */
    public static ItemList loadMain() {
        return readItems("LocalBook");
    }

    /**
     * Saves the local bookmarks: the bookmark folders, their ids and the per-folder lists.
     */
    public static void saveBookmarks(ItemList list, int[] ids, ItemList[] lists) {
        writeItems("LocalMark", list, ids, lists);
    }

    /**
     * The three parts saveBookmarks wrote, or an empty list when none are stored.
     */
    public static ItemList loadBookmarks() {
        return readItems("LocalMark");
    }

    /**
     * Saves the recently read local books.
     */
    public static void saveRecent(ItemList list) {
        writeItems("LocalRecent", list, null, null);
    }

    /**
     * The list saveRecent wrote, or an empty list when none is stored. Its icons come from
     * SkinCache, so call it once SkinCache's link images are loaded.
     */
    public static ItemList loadRecent() {
        ItemList parts = readItems("LocalRecent");
        if (parts.size() == 0) {
            return new ItemList(10, 1);
        }
        return (ItemList) parts.elementAt(0);
    }

    /**
     * Record 1 holds the list, then the ids (int count, -1 for null, then the ints), then the
     * lists (int count, -1 for null, then each list the same way as the first one). A list is an
     * int count (-1 for null) and that many MenuItems, see writeItem.
     */
    private static void writeItems(String name, ItemList list, int[] ids, ItemList[] lists) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            writeList(out, list);
            if (ids == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(ids.length);
                for (int i = 0; i < ids.length; i++) {
                    out.writeInt(ids[i]);
                }
            }
            if (lists == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(lists.length);
                for (int i = 0; i < lists.length; i++) {
                    writeList(out, lists[i]);
                }
            }
            out.close();
            save(name, bos.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * An ItemList of the three parts writeItems wrote (ItemList, int[], ItemList[], each possibly
     * null), or an empty ItemList when nothing is stored or the record cannot be read.
     */
    private static ItemList readItems(String name) {
        ItemList parts = new ItemList(3);
        byte[] data = load(name);
        if (data == null) {
            return parts;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            ItemList list = readList(in);
            int[] ids = null;
            int count = in.readInt();
            if (count != -1) {
                ids = new int[count];
                for (int i = 0; i < count; i++) {
                    ids[i] = in.readInt();
                }
            }
            ItemList[] lists = null;
            count = in.readInt();
            if (count != -1) {
                lists = new ItemList[count];
                for (int i = 0; i < count; i++) {
                    lists[i] = readList(in);
                }
            }
            parts.addElement(list);
            parts.addElement(ids);
            parts.addElement(lists);
        } catch (Exception e) {
            parts.removeAllElements();
        }
        return parts;
    }

    private static void writeList(DataOutputStream out, ItemList list) throws IOException {
        if (list == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            writeItem(out, (MenuItem) list.elementAt(i));
        }
    }

    private static ItemList readList(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count == -1) {
            return null;
        }
        ItemList list = new ItemList(count + 10, 1);
        for (int i = 0; i < count; i++) {
            list.addElement(readItem(in));
        }
        return list;
    }

    /** The icons an item can have, by the code writeItem stores; 0 is none (or another image). */
    private static Image[] icons() {
        return new Image[]{null, SkinCache.txtImage, SkinCache.umdImage, SkinCache.ggbookImage,
                SkinCache.dirImage, SkinCache.chapterImage, SkinCache.backLinkImage};
    }

    /**
     * A MenuItem's saved fields: align, valign, titleText, summary, footer, extra, path, layout,
     * timestamp, weight, visible, then its font (0 small, 1 default, 2 large) and its icon as a
     * code of icons().
     */
    private static void writeItem(DataOutputStream out, MenuItem item) throws IOException {
        out.writeByte(item.align);
        out.writeByte(item.valign);
        out.writeUTF(item.titleText == null ? "" : item.titleText);
        out.writeUTF(item.summary == null ? "" : item.summary);
        out.writeUTF(item.footer == null ? "" : item.footer);
        out.writeUTF(item.extra == null ? "" : item.extra);
        out.writeUTF(item.path == null ? "" : item.path);
        out.writeByte(item.layout);
        out.writeLong(item.timestamp);
        out.writeInt(item.weight);
        out.writeBoolean(item.visible);

        if (item.font == AppConfig.smallFont) {
            out.writeByte(0);
        } else if (item.font == AppConfig.largeFont) {
            out.writeByte(2);
        } else {
            out.writeByte(1);
        }

        int code = 0;
        if (item.icon != null) {
            Image[] images = icons();
            for (int i = 1; i < images.length; i++) {
                if (item.icon == images[i]) {
                    code = i;
                    break;
                }
            }
        }
        out.writeByte(code);
    }

    private static MenuItem readItem(DataInputStream in) throws IOException {
        MenuItem item = new MenuItem();
        item.align = in.readByte();
        item.valign = in.readByte();
        item.titleText = in.readUTF();
        item.summary = in.readUTF();
        item.footer = in.readUTF();
        item.extra = in.readUTF();
        item.path = in.readUTF();
        item.layout = in.readByte();
        item.timestamp = in.readLong();
        item.weight = in.readInt();
        item.visible = in.readBoolean();

        Font[] fonts = {AppConfig.smallFont, AppConfig.font, AppConfig.largeFont};
        item.font = fonts[in.readByte()];
        item.icon = icons()[in.readByte()];
        return item;
    }

    // ===== search hits =====

    /**
     * Saves one batch of search hits in "search_Local": a record of the batch number, the hit
     * positions (int count, then per position an int length and its ints) and the excerpts (int
     * count, then UTF strings). deleteRecord("search_Local") drops every batch.
     */
    public static void saveHits(int batch, ItemList positions, ItemList excerpts) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(batch);
            out.writeInt(positions.size());
            for (int i = 0; i < positions.size(); i++) {
                int[] position = (int[]) positions.elementAt(i);
                out.writeInt(position.length);
                for (int j = 0; j < position.length; j++) {
                    out.writeInt(position[j]);
                }
            }
            out.writeInt(excerpts.size());
            for (int i = 0; i < excerpts.size(); i++) {
                out.writeUTF((String) excerpts.elementAt(i));
            }
            out.close();
            byte[] data = bos.toByteArray();

            rs = RecordStore.openRecordStore("search_Local", true);
            int id = findBatch(rs, batch);
            if (id == -1) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /**
     * Batch number batch as {excerpts, positions}; two empty lists when it is not stored.
     */
    public static ItemList[] readPage(int batch) {
        ItemList[] result = {new ItemList(20, 1), new ItemList(20, 1)};
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("search_Local", false);
            int id = findBatch(rs, batch);
            if (id != -1) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    int[] position = new int[in.readInt()];
                    for (int j = 0; j < position.length; j++) {
                        position[j] = in.readInt();
                    }
                    result[1].addElement(position);
                }
                count = in.readInt();
                for (int i = 0; i < count; i++) {
                    result[0].addElement(in.readUTF());
                }
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
        return result;
    }

    /** The ID of the record that starts with batch, or -1. */
    private static int findBatch(RecordStore rs, int batch) throws RecordStoreException, IOException {
        RecordEnumeration records = rs.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = rs.getRecord(id);
                if (data != null && data.length >= 4
                        && new DataInputStream(new ByteArrayInputStream(data)).readInt() == batch) {
                    return id;
                }
            }
        } finally {
            records.destroy();
        }
        return -1;
    }

    // ===== named records =====

    /**
     * Stores data as the only record of the store called name.
     */
    public static void save(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /**
     * What save stored under name, or null. A missing store is not created.
     */
    public static byte[] load(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() != 0) {
                data = rs.getRecord(1);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
        return data;
    }

    /**
     * Deletes the store called name with all it holds.
     */
    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Stores s as UTF-8 under name.
     */
    public static void saveRecord(String name, String s) {
        try {
            save(name, s.getBytes("UTF-8"));
        } catch (IOException e) {
        }
    }

    /**
     * The string saveRecord stored under name, or null.
     */
    public static String loadRecord(String name) {
        byte[] data = load(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
