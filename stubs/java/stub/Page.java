package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Part of a stand-in for the app's online content server (not the real service): writes the binary
 * answers the app reads. Big-endian ints and modified-UTF strings (DataOutputStream), read by
 * DataInputStream in app.reader.ReaderCanvas.parseStream, app.book.io.BookLoader and
 * app.book.io.PageStreamLoader; app.book.io.RecordEncoder writes the same mode-1 page.
 */
final class Page {
    private final ByteArrayOutputStream itemBytes = new ByteArrayOutputStream();
    private final DataOutputStream items = new DataOutputStream(itemBytes);
    private final String title;
    private final String url;
    private final int kind;

    /**
     * url is echoed as the node's url (BookLoader keys pages by it, so it is the requested URL);
     * kind is the page's depth in the app's page tree (PageCache.insertPage), home 0.
     */
    Page(String title, String url, int kind) {
        this.title = title;
        this.url = url;
        this.kind = kind;
    }

    /** Type 1: UTF text, u8 layout. '\u00a7' breaks a line. */
    Page text(String text) throws IOException {
        items.writeByte(1);
        items.writeUTF(text);
        items.writeByte(1);
        return this;
    }

    /** Type 2: UTF text, UTF anchor, u8 layout. */
    Page link(String text, String anchor) throws IOException {
        items.writeByte(2);
        items.writeUTF(text);
        items.writeUTF(anchor);
        items.writeByte(1);
        return this;
    }

    /** Type 8 control of kind 1 (line break): u8 kind, u8 value. */
    Page br() throws IOException {
        items.writeByte(8);
        items.writeByte(1);
        items.writeByte(1);
        return this;
    }

    /**
     * Type 4 input field: UTF name, UTF default value, u8 input type (1 text, 2 password, 3
     * numeric), u8 style, i32 maximum length, u8 layout (the values MenuFactory.newLinkItem uses).
     */
    Page field(String name, String value, int inputType, int maxLength) throws IOException {
        items.writeByte(4);
        items.writeUTF(name);
        items.writeUTF(value);
        items.writeByte(inputType);
        items.writeByte(1);
        items.writeInt(maxLength);
        items.writeByte(2);
        return this;
    }

    /**
     * Type 6 submit: UTF label, UTF target URL, u8 mode (1 http), i32 count, count x (UTF
     * parameter, UTF "$field"), u8 layout. The app appends "&parameter=value" to the target.
     */
    Page submit(String label, String target, String[] fields) throws IOException {
        String[][] params = new String[fields.length][];
        for (int i = 0; i < fields.length; i++) {
            params[i] = new String[] {fields[i], "$" + fields[i]};
        }
        return submit(label, target, params);
    }

    /**
     * Type 6 submit with its parameters as given, {name, value}: a value "$field" is that field's
     * value; the name "body" with "%a&b" sends the fields a and b as a form POST, as the app's own
     * login dialog does (PopupMenuForm.open).
     */
    Page submit(String label, String target, String[][] params) throws IOException {
        items.writeByte(6);
        items.writeUTF(label);
        items.writeUTF(target);
        items.writeByte(1);
        items.writeInt(params.length);
        for (int i = 0; i < params.length; i++) {
            items.writeUTF(params[i][0]);
            items.writeUTF(params[i][1]);
        }
        items.writeByte(2);
        return this;
    }

    /** Type 7 nav pair: UTF label, UTF url (the page's lines; menu entries 1-3 open 0-2). */
    Page nav(String label, String target) throws IOException {
        items.writeByte(7);
        items.writeUTF(label);
        items.writeUTF(target);
        return this;
    }

    /** Type 9 text data, encoding 0: u8 0, UTF name, UTF text. */
    Page data(String name, String text) throws IOException {
        writeData(items, name, text);
        return this;
    }

    private static void writeData(DataOutputStream out, String name, String text) throws IOException {
        out.writeByte(9);
        out.writeByte(0);
        out.writeUTF(name);
        out.writeUTF(text);
    }

    /**
     * Mode 1: u8 1, i32 (ignored; 1000 as RecordEncoder writes), u8 node count 1, then the node:
     * u8 level 1, UTF title, UTF subtitle, UTF url, u8 kind, i32 length of what follows (items,
     * the 0 that ends them, the i32 image count), the items, u8 0, i32 0 images.
     */
    byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(1000);
        out.writeByte(1);
        out.writeByte(1);
        out.writeUTF(title);
        out.writeUTF("");
        out.writeUTF(url);
        out.writeByte(kind);
        out.writeInt(itemBytes.size() + 5);
        itemBytes.writeTo(out);
        out.writeByte(0);
        out.writeInt(0);
        return bytes.toByteArray();
    }

    /**
     * Mode 2 dialog: UTF message, u8 type, UTF link. The app's buttons by type: 1 更新 (hands link
     * to the phone, then exits) / 退出; 2 确定 (opens link) / 返回 (a link holding "na=Bag_Page"
     * shows 返回 alone, which opens it); 3 拨打 (calls link) / 返回; 4 退出; 5 确定 (asks for the
     * page again unless it was a sign-in, funid=9); 6 更新 / 取消 (asks for the page again); any
     * other 返回.
     */
    static byte[] dialog(String message, int type, String link) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeUTF(message);
        out.writeByte(type);
        out.writeUTF(link);
        return bytes.toByteArray();
    }

    /** Mode 3 command 9: one type-9 body (u8 encoding 0, UTF name, UTF text). */
    static byte[] segment(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        writeData(out, name, text);
        return bytes.toByteArray();
    }

    /**
     * Mode 4 configuration, command 1: u8 flag (0: the app keeps loginUrl and may sign in or
     * register by itself), UTF loginUrl, UTF registration, UTF "a:b" (the app keeps a), i32 count,
     * count x (UTF "host:port", u8 latency).
     */
    static byte[] config(String loginUrl, String registration, String info, String[] hosts, int[] latencies)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(4);
        out.writeByte(1);
        out.writeByte(0);
        out.writeUTF(loginUrl);
        out.writeUTF(registration);
        out.writeUTF(info);
        out.writeInt(hosts.length);
        for (int i = 0; i < hosts.length; i++) {
            out.writeUTF(hosts[i]);
            out.writeByte(latencies[i]);
        }
        return bytes.toByteArray();
    }
}
