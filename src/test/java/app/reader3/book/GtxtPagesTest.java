package app.reader3.book;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.file.FileConnection;

import org.junit.Test;

import app.reader2.BookFile;
import testkit.Phone;

/**
 * The pages of a 3GTXT book as BookReader reads them past the index at the file's head.
 */
public class GtxtPagesTest {

    @Test
    public void aPageReadAgainFromAStreamThatSkipsLittle() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // One chapter: five metadata strings, an int, two strings, a block of 20 bytes, two longs.
        out.writeInt(1);
        for (int i = 0; i < 7; i++) {
            out.writeUTF("m");
            if (i == 4) {
                out.writeInt(0);
            }
        }
        out.writeInt(1);
        out.writeInt(20);
        out.write(new byte[20]);
        out.writeLong(0);
        out.writeLong(0);
        out.writeUTF("第一章");
        out.writeInt(2);
        out.writeLong(100);
        out.writeLong(105);
        out.writeUTF("§§");
        out.write("学而".getBytes("UTF-8"));
        final byte[] book = bytes.toByteArray();
        BookFile file = new BookFile();
        // A stream may skip fewer bytes than asked: this one skips one at a time.
        file.connection = (FileConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {FileConnection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return !method.getName().equals("openInputStream") ? null : new ByteArrayInputStream(book) {
                            public long skip(long n) {
                                return super.skip(Math.min(n, 1));
                            }
                        };
                    }
                });
        BookReader reader = BookReader.getInstance(null);
        reader.metadata = new String[5];
        Phone.setField(reader, "book", file);
        Phone.setField(reader, "dataStream", new DataInputStream(file.connection.openInputStream()));
        reader.loadIndex(false);
        assertEquals("学而", reader.getPageText(1, 0, true)[0]);
        // Read again, the page comes from the stream opened anew.
        reader.clearCachedPage();
        assertEquals("学而", reader.getPageText(1, 0, true)[0]);
    }
}
