package app.reader4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The charset a TXT book is read in, picked from its first bytes, and the chunk ends moved to a
 * character boundary.
 */
public class EncodingDetectorTest {

    private static final String TEXT = "晋太元中，武陵人捕鱼为业。缘溪行，忘路之远近。忽逢桃花林，夹岸数百步，中无杂树，芳草鲜美，落英缤纷。";

    static EncodingDetector detector(byte[] bytes) {
        EncodingDetector detector = new EncodingDetector();
        detector.setInput(new ByteArrayInputStream(bytes));
        return detector;
    }

    static String charsetOf(byte[] bytes) {
        EncodingDetector detector = detector(bytes);
        detector.readChunk();
        return detector.getCharset();
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    @Test
    public void charsetFromByteOrderMarkOrFirstBytes() throws Exception {
        assertEquals("gb2312", charsetOf(TEXT.getBytes("GB2312")));
        assertEquals("utf-8", charsetOf(TEXT.getBytes("UTF-8")));
        assertEquals("utf-8", charsetOf(join(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, TEXT.getBytes("UTF-8"))));
        assertEquals("utf-16le", charsetOf(join(new byte[] {(byte) 0xFF, (byte) 0xFE}, TEXT.getBytes("UTF-16LE"))));
        assertEquals("utf-16be", charsetOf(join(new byte[] {(byte) 0xFE, (byte) 0xFF}, TEXT.getBytes("UTF-16BE"))));
        // Only the first 100 bytes are looked at: plain ASCII there is read as GB2312.
        StringBuffer ascii = new StringBuffer();
        while (ascii.length() < 100) {
            ascii.append("Chapter 1. ");
        }
        assertEquals("gb2312", charsetOf((ascii + TEXT).getBytes("UTF-8")));
    }

    @Test
    public void chunksEndOnACharacter() throws Exception {
        StringBuffer text = new StringBuffer("A");
        while (text.length() < 6000) {
            text.append(TEXT);
        }
        for (int k = 0; k < 2; k++) {
            String charset = k == 0 ? "UTF-8" : "GB2312";
            byte[] bytes = text.toString().getBytes(charset);
            EncodingDetector detector = detector(bytes);
            byte[] first = (byte[]) detector.readChunk().clone();
            byte[] second = (byte[]) detector.readChunk().clone();
            // The first chunk is lengthened past BookReader.chunkSize to its next boundary: a whole
            // UTF-8 sequence, or a GB2312 punctuation pair such as "，".
            assertTrue(charset + " " + first.length, first.length > BookReader.chunkSize);
            ByteArrayOutputStream both = new ByteArrayOutputStream();
            both.write(first);
            both.write(second);
            String read = new String(both.toByteArray(), charset);
            assertEquals(charset, text.substring(0, read.length()), read);
            assertTrue(new String(first, charset).indexOf('\ufffd') == -1);
        }
    }

    @Test
    public void emptyFileEndsAtOnce() {
        EncodingDetector detector = detector(new byte[0]);
        byte[] chunk = detector.readChunk();
        assertTrue(detector.eof);
        assertEquals(1, chunk.length);
    }

    @Test
    public void oneByteFileIsReadAsText() {
        EncodingDetector detector = detector(new byte[] {'a'});
        byte[] chunk = detector.readChunk();
        assertEquals("gb2312", detector.getCharset());
        assertEquals("a", new String(chunk));
    }

    @Test
    public void utf8ChunkStartingInsideACharacterKeepsTheNextOne() throws Exception {
        // A jump lands on the last byte of a character: only that byte is dropped.
        EncodingDetector detector = detector(join(new byte[] {(byte) 0xAD}, TEXT.getBytes("UTF-8")));
        detector.setCharset("utf-8");
        assertEquals(TEXT, new String(detector.readTrimmed(), "UTF-8"));
    }

    @Test
    public void gb2312StreamEndingWithoutABoundary() throws Exception {
        byte[] text = "晋太元中武陵人捕鱼为业".getBytes("GB2312");
        byte[] bytes = new byte[BookReader.chunkSize + text.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = text[i % text.length];
        }
        // A full buffer is lengthened by the bytes to the end, and no more.
        EncodingDetector detector = detector(bytes);
        detector.setCharset("gb2312");
        assertEquals(bytes.length, detector.readChunk().length);
        // A chunk read after a jump drops the bytes up to its first boundary: here all of them.
        detector = detector(text);
        detector.setCharset("gb2312");
        assertEquals(0, detector.readTrimmed().length);
    }

    @Test
    public void skipToAPageReadsOnPastShortReads() {
        // A stream may hand over fewer bytes than asked: this one gives ten at a time.
        EncodingDetector detector = new EncodingDetector();
        detector.setInput(new ByteArrayInputStream("0123456789abcdefghijklmnopqrstuvwxyz".getBytes()) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 10));
            }
        });
        detector.setCharset("utf-8");
        detector.readFully(new byte[15]);
        assertEquals("fghijklmno", new String(detector.readChunk()));
    }
}
