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

    // Turns each little-endian two-byte code unit into a three-byte UTF-8 sequence.
    public static byte[] toUtf8(byte[] data) {
        // Writes three output bytes per input pair, and a trailing odd byte is ignored. For
        // example, 41 00 becomes E0 81 81, so ASCII also takes three bytes.
        byte[] result = new byte[(data.length / 2) * 3];
        int outIndex = 0;
        int i = 0;
        while (i < result.length) {
            if (outIndex + 1 >= data.length) {
                break;
            }
            byte rawA = data[outIndex];
            int a = rawA & 255;
            byte rawB = data[outIndex + 1];
            int b = rawB & 255;
            int[] highLow = {a, b};
            int bits = (highLow[1] & 240) >> 4;
            byte[] triple = {
                    (byte) (224 | bits),
                    (byte) (128 | ((highLow[1] & 15) << 2) + (((highLow[0] & 192) >> 6) & 3)),
                    (byte) (128 | (highLow[0] & 63))
            };
            result[i] = triple[0];
            int next = i + 1;
            result[next] = triple[1];
            result[next + 1] = triple[2];
            i = next + 2;
            outIndex += 2;
        }
        return result;
    }
}
