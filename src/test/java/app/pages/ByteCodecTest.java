/*
 * Checks that ByteCodec.inflate turns both a raw zlib stream made by Deflater and a gzip stream
 * made by GZIPOutputStream back into the same UTF-8 text.
 */
package app.pages;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class ByteCodecTest {

    private static final String TEXT = "学而时习之，不亦说乎？有朋自远方来，不亦乐乎？";

    @Test
    public void inflatesZlibBlocksAndGzipPayloads() throws Exception {
        byte[] plain = (TEXT + TEXT + TEXT).getBytes("UTF-8");

        // A UMD block: zlib.
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        // The buffer is larger than the input, so one deflate call after finish takes the whole
        // stream; only the first n bytes it wrote are copied out for inflate.
        byte[] block = new byte[plain.length + 64];
        int n = deflater.deflate(block);
        byte[] zlib = new byte[n];
        System.arraycopy(block, 0, zlib, 0, n);
        assertEquals(TEXT + TEXT + TEXT, new String(ByteCodec.inflate(zlib), "UTF-8"));

        // The server's chapter text: gzip.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bos);
        gz.write(plain);
        gz.close();
        assertEquals(TEXT + TEXT + TEXT, new String(ByteCodec.inflate(bos.toByteArray()), "UTF-8"));
    }
}
