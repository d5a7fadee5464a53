package app.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts GB2312 bytes to a String using a single shared instance and a 15228-byte table from
 * /gb2u.dat, where each cell is two bytes holding a big-endian char.
 */
public final class Gb2312Decoder
{
  private static Gb2312Decoder instance = null;
  private byte[] table = null;
  private int tablePos = 0;

  private Gb2312Decoder() throws IOException
  {
    this.table = new byte[15228];
    InputStream resourceAsStream = getClass().getResourceAsStream("/gb2u.dat");
    // A stream may hand over fewer bytes than asked in one read; the whole table is read.
    new DataInputStream(resourceAsStream).readFully(this.table);
    resourceAsStream.close();
  }

  /**
   * Returns null when the table cannot be loaded.
   */
  public static Gb2312Decoder getInstance()
  {
    if (instance == null)
      try
      {
        instance = new Gb2312Decoder();
      }
      catch (Exception e)
      {
      }
    return instance;
  }

  public final String decode(byte[] bytes)
  {
    StringBuffer buffer = new StringBuffer();
    try
    {
      int length = bytes.length;
      int i = 0;
      while (i < length)
      {
        int k;
        if (bytes[i] >= 0)
        {
          k = bytes[i];
          i++;
          buffer.append((char)k);
        }
        else
        {
          k = 256 + bytes[i];
          i++;
          // second byte of the pair; 256 when the input ends after the first byte
          int low;
          if (i >= bytes.length)
            low = 256;
          else
          {
            low = 256 + bytes[i];
            i++;
          }
          // Rows and cells count from 0xA1 (161), so bytes 0xA1 0xA2 give row 0, cell 1.
          k -= 161;
          int cell = low - 161;
          if ((0 <= k) && (k < 9))
          {
            // 94 cells per row, two bytes each: row 1, cell 2 reads bytes 192 and 193.
            int offset = (k * 94 + cell) * 2;
            k = (toUnsigned(this.table[offset]) << 8 | toUnsigned(this.table[(offset + 1)])) & 0xFFFF;
            buffer.append((char)k);
          }
          else if (k >= 9 && k <= 14)
          {
            buffer.append((char)0);
          }
          else if (k > 14)
          {
            // rows 9-14 are not stored in the table
            k -= 6;
            // For bytes 0xB0 0xA1, the row becomes 15 - 6 = 9, so the char is read at offset = 9 * 94 *
            // 2 = 1692.
            int offset = (k * 94 + cell) * 2;
            if (offset > this.table.length - 2)
              buffer.append(' ');
            else
              buffer.append((char)((toUnsigned(this.table[offset]) << 8 | toUnsigned(this.table[(offset + 1)])) & 0xFFFF));
          }
          else
          {
            buffer.append((char)0);
          }
        }
      }
      return buffer.toString();
    }
    catch (Exception e)
    {
    }
    // Any exception while decoding yields null instead of a partial string.
    return null;
  }

  private static int toUnsigned(byte value)
  {
    return value < 0 ? value + 256 : value;
  }
}
