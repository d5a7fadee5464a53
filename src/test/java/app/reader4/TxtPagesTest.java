package app.reader4;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.file.FileConnection;

import org.junit.Test;

import app.reader2.BookFile;

/**
 * The pages of a TXT book as BookReader reads them from its file, each chunkSize bytes.
 */
public class TxtPagesTest {

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    @Test
    public void aCachedPageIsThePageAskedFor() throws Exception {
        final byte[] bytes = new byte[BookReader.chunkSize + 100];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i < BookReader.chunkSize ? 'a' : 'b');
        }
        BookFile book = new BookFile();
        book.connection = (FileConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {FileConnection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("openInputStream") ? new ByteArrayInputStream(bytes) : null;
                    }
                });
        BookReader reader = BookReader.getInstance(null);
        set(reader, "book", book);
        EncodingDetector text = new EncodingDetector();
        text.setInput(new ByteArrayInputStream(bytes));
        text.setCharset("utf-8");
        set(reader, "textStream", text);
        reader.pageTotal = 2;
        assertEquals('a', reader.readPage(1, 1, true)[0].charAt(0));
        // The index build reads page 2 uncached, then the reader shows it.
        assertEquals('b', reader.readPage(2, 1, false)[0].charAt(0));
        assertEquals('b', reader.readPage(2, 1, true)[0].charAt(0));
    }
}
