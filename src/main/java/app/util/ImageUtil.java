/*
 * Image helpers: fading alpha by a percentage, loading a resource image, and filling an area with
 * a banded gradient. The gradient splits the area into equal bands and steps each ARGB channel in
 * 8.8 fixed point from the first colour toward the second, filling one rectangle per band.
 */
package app.util;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil
{
  public static Image fadeImage(Image original, int opacity) {
    int[] rgbBuffer = new int[original.getWidth() * original.getHeight()];
    original.getRGB(rgbBuffer, 0, original.getWidth(), 0, 0, original.getWidth(), original.getHeight());
    for (int i = 0; i < rgbBuffer.length; i++)
    {
      // Only the alpha byte is scaled, by opacity out of 100, and RGB is kept; alpha 255 at
      // opacity 50 becomes 255*50/100 = 127.
      rgbBuffer[i] = (rgbBuffer[i] >>> 24) * opacity / 100 << 24 | rgbBuffer[i] & 0xFFFFFF;
    }

    return Image.createRGBImage(rgbBuffer, original.getWidth(), original
        .getHeight(), true);
  }

  public static Image loadImage(String imagePath) {
    Image image = null;
    try {
      image = Image.createImage(imagePath);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return image;
  }

  /* type picks the direction: 1 bottom-up, 256 left-to-right, 4096 right-to-left, anything else top-down */
  public static final void fillGradient(Graphics g, int from, int to, int x, int y, int w, int h, int type) {
    int cellSize = 0, bandCount = 0;
    // One colour has no difference to divide by: the area is filled with it, as one band.
    if (to == from) {
      g.setColor(from);
      g.fillRect(x, y, w, h);
      return;
    }
    // A zero low byte, as in 256 and 4096, sizes bands from the width; other types size them from
    // the height. The divisor is the difference of the packed colours, so the sign is dropped and
    // cellSize is at least 1.
    if (0 == (type & 0xFF)) {
      cellSize = w / (to - from);
      if (cellSize < 0) {
        cellSize *= -1;
      } else if (0 == cellSize) {
        cellSize = 1;
      }
    } else {
      cellSize = h / (to - from);
      if (cellSize < 0) {
        cellSize *= -1;
      } else if (0 == cellSize) {
        cellSize = 1;
      }
    }
    if (0 == (type & 0xFF)) {
      // bandCount is the number of bands. With w 100 and cellSize 3 there are 33 bands, and 1 pixel is
      // left unfilled.
      bandCount = w / cellSize;
    } else {
      bandCount = h / cellSize;
    }

    int color1 = from;
    int color2 = to;

    int[] colors = new int[bandCount];
    int[] gradientArray = null;
    if (0 != bandCount) {
      gradientArray = colors;
      if (1 == bandCount) {
        gradientArray[0] = color1;
      } else {
        int a1 = color1 >>> 24;
        int r1 = color1 >>> 16 & 0xFF;
        int g1 = color1 >>> 8 & 0xFF;
        int b1 = color1 & 0xFF;
        int a2 = color2 >>> 24;
        int r2 = color2 >>> 16 & 0xFF;
        int g2 = color2 >>> 8 & 0xFF;
        int b2 = color2 & 0xFF;
        // From 0x000000 to 0x000010 with h 48 and type 1, cellSize 3 and bandCount 16 give db
        // 4096/15 = 273, so band 15 gets blue 4095>>>8 = 15.
        int da = (a2 - a1 << 8) / (bandCount - 1);
        int dr = (r2 - r1 << 8) / (bandCount - 1);
        int dg = (g2 - g1 << 8) / (bandCount - 1);
        int db = (b2 - b1 << 8) / (bandCount - 1);
        a1 <<= 8;
        r1 <<= 8;
        g1 <<= 8;
        b1 <<= 8;
        gradientArray[0] = color1;
        for (int i = 1; i < bandCount; i++) {
          // Clamping at 65280, which is 255 in 8.8 form, keeps a rising channel from spilling into
          // the next byte.
          if ((a1 += da) > 65280) a1 = 65280;
          if ((r1 += dr) > 65280) r1 = 65280;
          if ((g1 += dg) > 65280) g1 = 65280;
          if ((b1 += db) > 65280) b1 = 65280;
          gradientArray[i] = 0xFF000000 & a1 << 16 | 0xFF0000 & r1 << 8 | 0xFF00 & g1 |
            b1 >>> 8;
        }
      }
    }

    // Types 1 and 4096 start at the bottom or right edge and move back; 256 moves right from the
    // left edge, and any other type moves down from the top.
    for (int i = 0; i < bandCount; i++) {
      g.setColor(gradientArray[i]);
      switch (type) {
        case 1:
          g.fillRect(x, y + h - cellSize * (i + 1), w, cellSize);
          continue;
        case 256:
          g.fillRect(x + cellSize * i, y, cellSize, h);
          continue;
        case 4096:
          g.fillRect(x + w - cellSize * (i + 1), y, cellSize, h);
          continue;
      }
      g.fillRect(x, y + cellSize * i, w, cellSize);
    }
  }
}
