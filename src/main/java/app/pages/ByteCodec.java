package app.pages;

import app.zip.InflatingStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ByteCodec {
    /**
     * Inflates in 512-byte reads until end of stream. An IOException stops reading, and whatever
     * was inflated so far is returned.
     */
    public static byte[] inflate(byte[] data) {
        byte[] buffer = new byte[512];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        InflatingStream inflater = new InflatingStream(input);
        try {
            int count = inflater.read(buffer);
            while (count != -1) {
                out.write(buffer, 0, count);
                count = inflater.read(buffer, 0, buffer.length);
            }
            out.flush();
            out.close();
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    // Turns each little-endian two-byte code unit into its UTF-8 sequence.
    public static byte[] toUtf8(byte[] data) {
        // Writes up to three output bytes per input pair, and a trailing odd byte is ignored. For
        // example, 2D 4E becomes E4 B8 AD and 41 00 becomes 41.
        byte[] result = new byte[(data.length / 2) * 3];
        int inIndex = 0;
        int i = 0;
        while (i < result.length) {
            if (inIndex + 1 >= data.length) {
                break;
            }
            int low = data[inIndex] & 255;
            int high = data[inIndex + 1] & 255;
            // Units below 0x800 take their one- or two-byte form; a decoder refuses longer ones.
            if (high < 8) {
                if (high == 0 && low < 128) {
                    result[i++] = (byte) low;
                } else {
                    result[i++] = (byte) (192 | high << 2 | low >> 6);
                    result[i++] = (byte) (128 | (low & 63));
                }
                inIndex += 2;
                continue;
            }
            int bits = (high & 240) >> 4;
            byte[] triple = {
                    (byte) (224 | bits),
                    (byte) (128 | ((high & 15) << 2) + (((low & 192) >> 6) & 3)),
                    (byte) (128 | (low & 63))
            };
            result[i] = triple[0];
            int next = i + 1;
            result[next] = triple[1];
            result[next + 1] = triple[2];
            i = next + 2;
            inIndex += 2;
        }
        byte[] used = new byte[i];
        System.arraycopy(result, 0, used, 0, i);
        return used;
    }
}
