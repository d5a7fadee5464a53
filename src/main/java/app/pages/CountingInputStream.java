/*
 * Wraps the InputStream held in input and decodes little-endian byte, short, char and int values
 * from it, keeping a running total in position that callers can read as the current offset. input
 * must be assigned before the first call, because no method checks it. Each typed read takes its
 * bytes one at a time through read(), and readString builds text from repeated readChar calls.
 * close resets position to 0 along with closing the stream.
 */
package app.pages;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian values. position grows by the number of bytes asked for, not by what read
 * returns.
 * skip adds the bytes it skipped.
 */
public final class CountingInputStream {
    volatile InputStream input;
    public long position = 0L;

    public final int read(byte[] buffer) throws IOException {
        this.position += buffer.length;
        return this.input.read(buffer, 0, buffer.length);
    }

    public final int readInto(byte[] buffer, int length) throws IOException {
        this.position += length;
        return this.input.read(buffer, 0, length);
    }

    public final byte readByte() throws IOException {
        int b = this.input.read();
        // position advances before the end check, so after an EOFException it is one past the
        // bytes actually delivered.
        this.position++;
        if (b < 0) {
            throw new EOFException();
        }
        return (byte) b;
    }

    public final short readShort() throws IOException {
        int low = this.input.read();
        int high = this.input.read();
        this.position += 2;
        // read() returns 0 to 255 or -1, so OR-ing the values is negative only when at least one
        // read hit the end.
        if ((high | low) < 0) {
            throw new EOFException();
        }
        // The first byte is the low half, so bytes 34 12 give 0x1234.
        return (short) ((high << 8) + (low << 0));
    }

    public final char readChar() throws IOException {
        int low = this.input.read();
        int high = this.input.read();
        this.position += 2;
        if ((high | low) < 0) {
            throw new EOFException();
        }
        return (char) ((high << 8) + (low << 0));
    }

    public final int readInt() throws IOException {
        int b0 = this.input.read();
        int b1 = this.input.read();
        int b2 = this.input.read();
        int b3 = this.input.read();
        this.position += 4;
        if ((b3 | b2 | b1 | b0) < 0) {
            throw new EOFException();
        }
        // Bytes 78 56 34 12 give 0x12345678, and a last byte of 0x80 or above makes the result
        // negative.
        return (b3 << 24) + (b2 << 16) + (b1 << 8) + (b0 << 0);
    }

    public final int skip(long count) throws IOException {
        int total = 0;
        while (total < count) {
            int skipped = (int) this.input.skip(count - total);
            // The loop stops on the first skip of zero or less, so the result can fall short of
            // count at the end of the stream.
            if (skipped <= 0) {
                break;
            }
            this.position += skipped;
            total += skipped;
        }
        return total;
    }

    public final String readString(int length) {
        StringBuffer sb = new StringBuffer(length);
        // length counts bytes, so length 7 reads three chars and leaves the odd byte unread. A
        // char that hits the end is dropped while the loop goes on, and position still grows by 2
        // per attempt.
        for (int i = 0; i < length / 2; i++) {
            try {
                sb.append(readChar());
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    public final void close() throws IOException {
        this.input.close();
        this.position = 0L;
    }
}
