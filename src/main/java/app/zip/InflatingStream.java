package app.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Inflates a zlib stream (UMD blocks) or a gzip stream (the server's payloads). The first read
 * looks at the first two bytes: 1F 8B is gzip, anything else is taken as zlib. The inflating
 * itself is done by the JVM's java.util.zip.
 */
public final class InflatingStream {

    /** The compressed input, until the first read wraps it. */
    private InputStream source;

    private InputStream inflater = null;

    public InflatingStream(InputStream in) {
        this.source = in;
    }

    public final int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    /**
     * Returns -1 at the end of the inflated data. Input that is cut short throws an IOException.
     */
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.inflater == null) {
            PushbackInputStream in = new PushbackInputStream(this.source, 2);
            byte[] head = new byte[2];
            int count = 0;
            while (count < 2) {
                int n = in.read(head, count, 2 - count);
                if (n == -1) {
                    break;
                }
                count += n;
            }
            in.unread(head, 0, count);

            if (count == 2 && (head[0] & 0xFF) == 0x1F && (head[1] & 0xFF) == 0x8B) {
                this.inflater = new GZIPInputStream(in);
            } else {
                this.inflater = new InflaterInputStream(in);
            }
            this.source = null;
        }
        return this.inflater.read(buffer, offset, length);
    }
}
