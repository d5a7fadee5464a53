package app.core;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Sort keys for book names. GB2312 lists its level-1 hanzi (rows 16-55) in pinyin order, so the
 * cell a character has in the /gb2u.dat table that Gb2312Decoder reads orders it. Each character
 * becomes one key character: ASCII keeps its own code and so sorts first, a character found in the
 * table becomes 0x80 plus its cell number, and any other character stays as it is.
 */
public final class Collator {

    /** GB2312 rows 0-8 and 15-86, 94 cells a row, one big-endian char per cell. */
    private static byte[] table = null;

    /** Keys already worked out, by character. reset() empties it. */
    private Hashtable keys = new Hashtable();

    public Collator() {
        if (table == null) {
            try {
                byte[] data = new byte[15228];
                InputStream in = getClass().getResourceAsStream("/gb2u.dat");
                DataInputStream input = new DataInputStream(in);
                input.readFully(data);
                input.close();
                table = data;
            } catch (Exception e) {
                // Without the table every character is its own key.
            }
        }
    }

    /**
     * The key of each character of s, in order.
     */
    public final String convert(String s) {
        StringBuffer buffer = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            buffer.append(this.convertChar(s.charAt(i)));
        }
        return buffer.toString();
    }

    public final String convertChar(char c) {
        if (c < 0x80 || table == null) {
            return String.valueOf(c);
        }

        Character ch = new Character(c);
        String key = (String) this.keys.get(ch);
        if (key == null) {
            key = String.valueOf(c);
            for (int cell = 0; cell < table.length / 2; cell++) {
                if ((((table[cell * 2] & 0xFF) << 8) | (table[cell * 2 + 1] & 0xFF)) == c) {
                    key = String.valueOf((char) (0x80 + cell));
                    break;
                }
            }
            this.keys.put(ch, key);
        }
        return key;
    }

    public final void reset() {
        this.keys.clear();
    }
}
