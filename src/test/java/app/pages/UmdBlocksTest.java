package app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Phone;
import testkit.SampleBooks;

/**
 * A UMD text book of two zlib blocks, built here in the layout PageCache reads: its chapter
 * table read from the blocks before the text, the second block found past the first, and text
 * with Latin letters and line breaks decoded whole.
 */
public class UmdBlocksTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        StringBuffer first = new StringBuffer("第一章　学而\u2029");
        while (first.length() < 16384) {
            first.append("　　子曰：学而时习之，不亦说乎？\u2029");
        }
        first.setLength(16384);
        String second = "第二章　Block 2\u2029　　The second block, 第二块。\u2029";
        FileOutputStream out = new FileOutputStream(new File(Phone.phoneRoot("c"), "两块.umd"));
        out.write(umd("两块", new String[] {"第一章　学而", "第二章　Block 2"}, new String[] {first.toString(), second}));
        out.close();
        SampleBooks.openLibrary();
        SampleBooks.scanPhone();
    }

    static void record(ByteArrayOutputStream out, int type, byte[] data) {
        out.write('#');
        out.write(type & 255);
        out.write(type >> 8);
        out.write(data.length == 4 ? 1 : 0);
        out.write(5 + data.length);
        out.write(data, 0, data.length);
    }

    static void block(ByteArrayOutputStream out, int id, byte[] data) {
        out.write('$');
        out.write(le(id), 0, 4);
        out.write(le(9 + data.length), 0, 4);
        out.write(data, 0, data.length);
    }

    static byte[] le(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** One block per text, each at most 32768 bytes of UTF-16LE; a chapter starts each text. */
    static byte[] umd(String title, String[] chapters, String[] texts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(le(0xDE9A9B89), 0, 4);
        record(out, 1, new byte[] {1, 0, 0});
        record(out, 2, title.getBytes("UTF-16LE"));
        int total = 0;
        ByteArrayOutputStream offsets = new ByteArrayOutputStream();
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (int i = 0; i < texts.length; i++) {
            offsets.write(le(total), 0, 4);
            total += texts[i].length() * 2;
            names.write(chapters[i].length() * 2);
            names.write(chapters[i].getBytes("UTF-16LE"));
        }
        record(out, 11, le(total));
        record(out, 0x83, le(0x3001));
        block(out, 0x3001, offsets.toByteArray());
        record(out, 0x84, le(0x3002));
        block(out, 0x3002, names.toByteArray());
        for (int i = 0; i < texts.length; i++) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            DeflaterOutputStream zlib = new DeflaterOutputStream(zipped);
            zlib.write(texts[i].getBytes("UTF-16LE"));
            zlib.close();
            block(out, 0x1001 + i, zipped.toByteArray());
        }
        record(out, 0x81, le(0x3003));
        return out.toByteArray();
    }

    @Test
    public void secondBlock() {
        SampleBooks.openBook("两块.umd");
        assertTrue(Phone.shownRows(), Phone.shownRows().startsWith("第一章　学而\n　　子曰：学而时习之，"));
        SampleBooks.jumpToChapter("第二章　Block 2");
        assertTrue(Phone.shownRows(), Phone.shownRows().replace("\n", "").startsWith("第二章　Block 2　　The second block, 第二块。"));
    }

    /**
     * A block whose reads bring a few bytes at a time is read whole, and a page read without
     * keeping its texts, asked for again, is that page's text and not the page kept before.
     */
    @Test
    public void shortReadsAndAPageReadWithoutKeeping() {
        if (!SampleBooks.title().startsWith("两块(")) {
            SampleBooks.openBook("两块.umd");
        }
        PageCache cache = PageCache.getInstance(null);
        assertTrue(cache.getText((byte) 1, 0, 1, true)[0].startsWith("第一章　学而"));
        CountingInputStream stream = (CountingInputStream) Phone.field(cache, "stream");
        stream.input = new FilterInputStream(stream.input) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, len < 7 ? len : 7);
            }
        };
        String second = cache.getText((byte) 1, 0, 2, false)[0];
        assertTrue(second, second.startsWith("第二章　Block 2"));
        assertEquals(second, cache.getText((byte) 1, 0, 2, false)[0]);
    }

    /** skip counts the bytes skipped when the stream skips fewer than asked at a time. */
    @Test
    public void skipCountsWhatWasSkipped() throws Exception {
        CountingInputStream stream = new CountingInputStream();
        stream.input = new ByteArrayInputStream(new byte[20]) {
            public long skip(long n) {
                return super.skip(n < 3 ? n : 3);
            }
        };
        assertEquals(10, stream.skip(10L));
        assertEquals(10L, stream.position);
    }
}
