/*
 * Cuts an input stream into byte chunks, fixing the charset once from the first chunk read. Byte
 * order marks select utf-16le, utf-16be or utf-8; without one, a scan of the first 100 buffer
 * bytes chooses utf-8 or gb2312. readChunk then extends a full utf-8 or gb2312 chunk so it ends
 * after a whole character, and readTrimmed also drops leading bytes that finish the previous
 * character. setInput must come before any read, and reset clears input, charset and consumed for
 * a new stream. lookahead and scanPos are static, so every instance shares them.
 */
package app.reader4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads a stream in chunks of BookReader.chunkSize bytes and picks a charset from the first chunk.
 * Chunks are then lengthened or trimmed so they end or start on a character boundary. UTF-16 input
 * comes back re-encoded as UTF-8.
 */
public final class EncodingDetector {
    /**
     * Source of every read, null until setInput and after reset.
     */
    InputStream input = null;
    /**
     * Returned at end of stream; callers tell it from data through eof.
     */
    private byte[] eofMarker = {-1};
    /**
     * Reused by each read; readChunk may return it itself, so the next call overwrites what the
     * caller holds.
     */
    private byte[] buffer = new byte[BookReader.chunkSize];
    private String charset = null;
    /**
     * Running total of bytes taken from input, including bytes added to finish a character and
     * those read by readFully.
     */
    private int consumed = 0;
    /**
     * Set by readChunk: true only when that call hit end of stream.
     */
    boolean eof;
    /**
     * Bytes appended after the last full gb2312 buffer.
     */
    private int extraBytes = 0;
    /**
     * Bytes read by the last scanGbkHead; readChunk copies the extra gb2312 bytes from here.
     */
    private static byte[] lookahead = null;
    /**
     * Read position of the utf-8 scan, moved by both readChunk and checkSequence.
     */
    private static int scanPos = 0;

    public EncodingDetector() {
    }

    /**
     * eof, extraBytes and the static fields keep their values.
     */
    public final void reset() {
        this.input = null;
        this.charset = null;
        this.consumed = 0;
    }

    public final void setInput(InputStream input) {
        this.input = input;
    }

    public final void clearConsumed(int value) {
        this.consumed = 0;
    }

    public final String getCharset() {
        return this.charset;
    }

    /**
     * A charset set before the first read skips detection.
     */
    public final void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Reads a chunk and, unless at end of stream, drops the bytes before the first whole
     * character: for utf-8 the continuation bytes at the front, for gb2312 every byte up to and
     * including the first punctuation or space pair; other charsets come back unchanged. A gb2312
     * chunk without such a pair comes back empty.
     */
    public final byte[] readTrimmed() {
        byte[] chunk = this.readChunk();
        if (this.eof) {
            return chunk;
        } else {
            if (this.charset.equals("utf-8")) {
                // skip continuation bytes at the start of the chunk
                int skip = 0;
                String bits;
                // Integer.toBinaryString gives 32 digits for a negative byte, so more than 8 means
                // the high bit is set, and low bits starting 10 mark a continuation byte; example:
                // -128 ends in 10000000. A chunk made only of continuation bytes is kept whole.
                while ((bits = Integer.toBinaryString(chunk[skip])).length() > 8
                        && bits.substring(bits.length() - 8).startsWith("10")) {
                    skip++;
                    if (skip >= chunk.length) {
                        skip = 0;
                        break;
                    }
                }

                byte[] bytes = new byte[chunk.length - skip];
                System.arraycopy(chunk, skip, bytes, 0, bytes.length);
                chunk = bytes;
            } else if (charset.equals("gb2312")) {
                // scanGbkHead replaces lookahead as it reads.
                int scanned = scanGbkHead(new ByteArrayInputStream(chunk));
                byte[] bytes = new byte[chunk.length - scanned];
                System.arraycopy(chunk, scanned, bytes, 0, bytes.length);
                chunk = bytes;
            }

            return chunk;
        }
    }

    /**
     * The first read of at least one byte fixes charset. Returns eofMarker with eof set at end of
     * stream, and null when no charset is known yet or on an I/O error. Otherwise the bytes
     * returned may be longer or shorter than the buffer.
     */
    public final byte[] readChunk() {
        this.eof = false;
        byte[] result = null;

        try {
            int count = this.input.read(this.buffer);
            // A first read of one byte is topped up, so the charset is picked from more than it.
            if (this.charset == null && count == 1) {
                count += Math.max(0, this.input.read(this.buffer, 1, this.buffer.length - 1));
            }
            this.consumed += count;
            if (count == -1) {
                this.eof = true;
                return this.eofMarker;
            }

            if (this.charset == null && count >= 1) {
                byte first = this.buffer[0];
                byte second = this.buffer[1];
                byte third = this.buffer[2];

                String encoding;
                // Byte order marks: FF FE is little-endian UTF-16, FE FF big-endian, EF BB BF
                // UTF-8.
                if (first == -1 && second == -2) {
                    encoding = "utf-16le";
                } else if (first == -2 && second == -1) {
                    encoding = "utf-16be";
                } else if (first == -17 && second == -69 && third == -65) {
                    encoding = "utf-8";
                } else {
                    // no byte order mark: check the first 100 bytes for valid utf-8 sequences
                    scanPos = 0;

                    byte[] data = this.buffer;
                    // stays true while no byte with the high bit set has been seen
                    boolean utf8 = true;
                    int continuations = 0;

                    while(true) {
                        if (scanPos >= 100) {
                            // After 100 bytes the flag flips: high-bit bytes whose sequences all
                            // passed give utf-8, while 100 plain ASCII bytes give gb2312.
                            utf8 = utf8 ? false : true;
                            break;
                        }

                        String bits;
                        if ((bits = Integer.toBinaryString(data[scanPos])).length() > 8) {
                            utf8 = false;
                            String lowBits;
                            if ((lowBits = bits.substring(bits.length() - 8)).startsWith("10")) {
                                // 100 continuation bytes without a lead end the scan as gb2312.
                                if (++continuations >= 100) {
                                    utf8 = false;
                                    break;
                                }
                            } else if (lowBits.startsWith("1110")) {
                                // Each lead byte is checked with the number of continuation bytes
                                // its prefix calls for, 2 for 1110 and 1 for 110.
                                if (!checkSequence(2, "1110", data)) {
                                    utf8 = false;
                                    break;
                                }
                            } else if (lowBits.startsWith("110")) {
                                if (!checkSequence(1, "110", data)) {
                                    utf8 = false;
                                    break;
                                }
                            } else if (lowBits.startsWith("11110")) {
                                if (!checkSequence(3, "11110", data)) {
                                    utf8 = false;
                                    break;
                                }
                            } else if (lowBits.startsWith("111110")) {
                                if (!checkSequence(4, "111110", data)) {
                                    utf8 = false;
                                    break;
                                }
                            } else if (lowBits.startsWith("1111110")) {
                                if (!checkSequence(5, "1111110", data)) {
                                    utf8 = false;
                                    break;
                                }
                            } else if (lowBits.startsWith("11111110")) {
                                if (!checkSequence(6, "11111110", data)) {
                                    utf8 = false;
                                    break;
                                }
                            }
                        }

                        ++scanPos;
                    }

                    if (utf8) {
                        encoding = "utf-8";
                    } else {
                        encoding = "gb2312";
                    }
                }

                this.charset = encoding;
            }

            // Reached only when the first read returned no byte; detection is retried
            // on the next call.
            if (this.charset == null) {
                return null;
            }

            // A full utf-8 buffer is checked for a cut character; a short one comes back as a copy
            // of the bytes read.
            if (this.charset.equals("utf-8")) {
                if (count >= this.buffer.length) {
                    // complete a multi-byte sequence cut off at the end of the buffer
                    byte[] data = this.buffer;
                    int trailing = 0;
                    int missing = 0;

                    // Walks back from the last byte counting continuation bytes until a lead byte;
                    // missing is that sequence's length minus the count minus 1. Example: ending
                    // E4 B8 gives trailing 1 and lead 1110, so 3 - 1 - 1 = 1 byte is missing;
                    // ending E4 B8 AD or on an ASCII byte gives 0.
                    while(true) {
                        String bits;
                        if ((bits = Integer.toBinaryString(data[data.length - 1 - trailing])).length() > 8) {
                            if (!(bits = bits.substring(bits.length() - 8)).startsWith("10")) {
                                if (bits.startsWith("1110")) {
                                    if (trailing != 2) {
                                        missing = 3 - trailing - 1;
                                    } else {
                                        missing = 0;
                                    }
                                } else if (bits.startsWith("110")) {
                                    if (trailing != 1) {
                                        missing = 2 - trailing - 1;
                                    } else {
                                        missing = 0;
                                    }
                                } else if (bits.startsWith("11110")) {
                                    if (trailing != 3) {
                                        missing = 4 - trailing - 1;
                                    } else {
                                        missing = 0;
                                    }
                                } else if (bits.startsWith("111110")) {
                                    if (trailing != 4) {
                                        missing = 5 - trailing - 1;
                                    } else {
                                        missing = 0;
                                    }
                                } else if (bits.startsWith("1111110")) {
                                    if (trailing != 5) {
                                        missing = 6 - trailing - 1;
                                    } else {
                                        missing = 0;
                                    }
                                } else if (bits.startsWith("11111110")) {
                                    if (trailing != 6) {
                                        missing = 7 - trailing - 1;
                                    } else {
                                        missing = 0;
                                    }
                                }
                                break;
                            }

                            ++trailing;
                            if (trailing > data.length) {
                                missing = 0;
                                break;
                            }
                        } else {
                            missing = 0;
                            break;
                        }
                    }

                    int extra = missing;
                    // The missing bytes are read from input in one call and appended after the
                    // buffer, and consumed counts them.
                    if (missing != 0) {
                        this.consumed += extra;
                        byte[] bytes = new byte[count + extra];
                        System.arraycopy(this.buffer, 0, bytes, 0, count);
                        byte[] rest = new byte[extra];
                        this.input.read(rest);
                        System.arraycopy(rest, 0, bytes, count, extra);
                        return bytes;
                    }

                    // Returns the shared buffer itself when no character is cut.
                    return this.buffer;
                }

                byte[] bytes = new byte[count];
                System.arraycopy(this.buffer, 0, bytes, 0, bytes.length);
                return bytes;
            }

            // A charset from setCharset other than utf-8, utf-16be, utf-16le and gb2312 ends here
            // with result, which is null.
            if (!this.charset.equals("utf-16be") && !this.charset.equals("utf-16le")) {
                if (this.charset.equals("gb2312")) {
                    // A short gb2312 read is returned as read; a full one gets the bytes up to the
                    // next punctuation or space pair read from input and appended.
                    if (count < this.buffer.length) {
                        byte[] bytes = new byte[count];
                        System.arraycopy(this.buffer, 0, bytes, 0, bytes.length);
                        return bytes;
                    }

                    int extra;
                    result = new byte[count + (extra = scanGbkHead(this.input))];
                    this.extraBytes = extra;
                    this.consumed += this.extraBytes;
                    System.arraycopy(this.buffer, 0, result, 0, count);
                    System.arraycopy(lookahead, 0, result, count, extra);
                }

                return result;
            }

            // A full utf-16 buffer is converted as it is; only a short read has its byte order
            // mark removed first.
            if (count >= this.buffer.length) {
                return this.utf16ToUtf8(this.buffer);
            } else {
                int length;
                // drop the byte order mark
                if (count >= 2 && (this.buffer[0] == -1 && this.buffer[1] == -2 || this.buffer[1] == -1 && this.buffer[0] == -2)) {
                    length = count - 2;
                    System.arraycopy(this.buffer, 2, this.buffer, 0, length);
                    count = length;
                }

                byte[] bytes = new byte[count];
                System.arraycopy(this.buffer, 0, bytes, 0, bytes.length);
                return this.utf16ToUtf8(bytes);
            }
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Starting at scanPos, passes over bytes matching prefix and counts bytes starting 10 until
     * length of them are found, leaving scanPos after the last. Returns false at a byte without
     * the high bit or a high-bit byte that is neither. Example: E4 B8 AD with length 2 and prefix
     * 1110 passes E4, counts B8 and AD, returns true and moves scanPos 3 places.
     */
    private static boolean checkSequence(int length, String prefix, byte[] data) {
        String bits = null;
        int found = 0;

        while (found < length) {
            if ((bits = Integer.toBinaryString(data[scanPos])).length() <= 8) {
                return false;
            }

            if (!(bits = bits.substring(bits.length() - 8)).startsWith(prefix)) {
                if (!bits.startsWith("10")) {
                    return false;
                }

                ++found;
            }

            ++scanPos;
        }

        return true;
    }

    /**
     * Writes every 16-bit unit as its UTF-8 sequence, one byte below 0x80, two below 0x800 and
     * three above, and an odd last byte is dropped; the target is cut to the bytes written.
     * Example: unit 0x4E2D becomes E4 B8 AD.
     */
    private byte[] utf16ToUtf8(byte[] source) {
        // Three bytes per unit is the most any unit takes; the unused tail is cut off at the end.
        byte[] target = new byte[source.length / 2 * 3];
        int sourcePos = 0;
        int targetPos = 0;

        // Each pass consumes two source bytes: one in the loop header and one where second is
        // read.
        for(; targetPos < target.length && sourcePos + 1 < source.length; ++targetPos, ++sourcePos) {
            int first = source[sourcePos] & 255;
            int second = source[++sourcePos] & 255;
            byte[] encoded = new byte[3];
            int[] unit = new int[2];
            // unit[0] is the low byte and unit[1] the high byte of the 16-bit unit.
            if (this.charset.equals("utf-16be")) {
                unit[0] = second;
                unit[1] = first;
            } else if (this.charset.equals("utf-16le")) {
                unit[0] = first;
                unit[1] = second;
            }

            // Units below 0x800 take their one- or two-byte form; a decoder refuses longer ones.
            if (unit[1] < 8) {
                if (unit[1] == 0 && unit[0] < 128) {
                    target[targetPos] = (byte) unit[0];
                } else {
                    // Example: unit 0x00E9 gives C3 A9.
                    target[targetPos] = (byte) (192 | unit[1] << 2 | unit[0] >> 6);
                    target[++targetPos] = (byte) (128 | (unit[0] & 63));
                }
                continue;
            }
            // The three bytes carry the unit's top 4 bits, next 6 and low 6 after the 1110, 10 and
            // 10 markers.
            encoded[0] = (byte)(224 | (unit[1] & 240) >> 4);
            encoded[1] = (byte)((128 | (unit[1] & 15) << 2) + ((unit[0] & 192) >> 6));
            encoded[2] = (byte)(128 | unit[0] & 63);
            target[targetPos] = encoded[0];
            target[++targetPos] = encoded[1];
            target[++targetPos] = encoded[2];
        }

        byte[] written = new byte[targetPos];
        System.arraycopy(target, 0, written, 0, targetPos);
        return written;
    }

    // reads ahead until a punctuation or space pair, so a chunk ends on a character boundary
    private static int scanGbkHead(InputStream stream) {
        int nextByte = -1;
        int bytesRead = 0;
        // Each call starts a fresh 100-byte array, doubled whenever it fills.
        lookahead = null;
        lookahead = new byte[100];

        try {
            // Reads one byte at a time, from input when called by readChunk or from the chunk
            // itself when called by readTrimmed.
            while((nextByte = stream.read()) != -1) {
                lookahead[bytesRead] = (byte)nextByte;
                // The pair check starts at index 3, so the earliest pair found sits at indexes 2
                // and 3.
                if (bytesRead > 2) {
                    if ((lookahead[bytesRead - 1] == -93 && lookahead[bytesRead] == -95)
                            ||(lookahead[bytesRead - 1] == -95 && lookahead[bytesRead] == -93)
                            || (lookahead[bytesRead - 1] == 46 && lookahead[bytesRead] == 32)
                            || (lookahead[bytesRead - 1] == -93 && lookahead[bytesRead] == -84)
                            || (lookahead[bytesRead - 1] == 32 && lookahead[bytesRead] == 32)
                            || (lookahead[bytesRead - 1] == -93 && lookahead[bytesRead] == -69)
                            || (lookahead[bytesRead - 1] == 44 && lookahead[bytesRead] == 32)){
                        break;
                    }
                }

                ++bytesRead;
                if (bytesRead >= lookahead.length) {
                    byte[] bytes = new byte[lookahead.length << 1];
                    System.arraycopy(lookahead, 0, bytes, 0, lookahead.length);
                    lookahead = bytes;
                }
            }
        } catch (IOException e) {
        }

        // Turns the index of the pair's second byte into a count: a pair at indexes 5 and 6
        // returns 7. A stream that ends first returns the bytes read, 0 when empty.
        if (nextByte != -1) {
            ++bytesRead;
        }

        return  bytesRead;
    }

    /**
     * Returns target itself, or null on an I/O error or an end of stream before target is full.
     */
    public final byte[] readFully(byte[] target) {
        try {
            // consumed rises by target's length only after a complete read.
            new DataInputStream(this.input).readFully(target);
            this.consumed += target.length;
            return target;
        } catch (IOException e) {
            return null;
        }
    }
}
