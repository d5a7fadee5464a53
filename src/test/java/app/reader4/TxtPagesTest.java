/*
 * Checks that BookReader.readPage returns text from the chunk asked for in a file of two chunks,
 * including when page 2 is first read without the cache flag and then read with it. The reader's
 * book connection and its text stream are set by reflection. Both read the same byte array, so the
 * first character of a returned line shows which chunk was read.
 */
package app.reader4;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.file.FileConnection;

import org.junit.Test;

import app.reader2.BookFile;
import testkit.Phone;

/**
 * The pages of a TXT book as BookReader reads them from its file, each chunkSize bytes.
 */
public class TxtPagesTest {

    @Test
    public void aCachedPageIsThePageAskedFor() throws Exception {
        // Bytes 0 to chunkSize - 1 are 'a' and the next 100 are 'b', so page 1 starts with 'a' and
        // page 2 starts with 'b'.
        final byte[] bytes = new byte[BookReader.chunkSize + 100];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i < BookReader.chunkSize ? 'a' : 'b');
        }
        BookFile book = new BookFile();
        // The proxy answers each openInputStream call with a new stream that starts at byte 0, and
        // it returns null for every other FileConnection method.
        book.connection = (FileConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {FileConnection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("openInputStream") ? new ByteArrayInputStream(bytes) : null;
                    }
                });
        BookReader reader = BookReader.getInstance(null);
        Phone.setField(reader, "book", book);
        EncodingDetector text = new EncodingDetector();
        text.setInput(new ByteArrayInputStream(bytes));
        text.setCharset("utf-8");
        Phone.setField(reader, "textStream", text);
        // Two pages: one full chunk and the 100-byte rest.
        reader.pageTotal = 2;
        assertEquals('a', reader.readPage(1, 1, true)[0].charAt(0));
        // The index build reads page 2 uncached, then the reader shows it.
        assertEquals('b', reader.readPage(2, 1, false)[0].charAt(0));
        // After the uncached read of page 2, the cached read must still give 'b' and not the 'a'
        // cached for page 1.
        assertEquals('b', reader.readPage(2, 1, true)[0].charAt(0));
    }
}
