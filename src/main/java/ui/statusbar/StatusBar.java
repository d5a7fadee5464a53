/*
 * Draws the top bar when it is visible and the menu content is closed. It tiles the skin's top-bar
 * image across the width, centres the title, and draws page arrows beside it for some page kinds
 * when the reader is idle. The time goes at the right edge. setTime turns digit slots into the
 * "hh:mm" text that paint draws and getMinutes reads back, and updateLayout sets position and size
 * from AppConfig.rotation.
 */
package ui.statusbar;

import app.cache.PageCache;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.skin.SkinCache;
import app.ui.Widget;
import app.util.ScreenSwitcher;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.MkBookApp;

public final class StatusBar extends Widget {
  private String text;
  private int[] timeDigits;  // 时间各位数字：下标0、1为时，3、4为分
  public String timeText;
  private boolean iconVisible;
  
  public StatusBar(int type, int x, int y, int width, int height) {
    super(1, 0, 0, width, height);
    this.text = "";
    timeDigits = new int[5];
    this.iconVisible = false;
  }

  // 绘制背景、标题、翻页箭头和时间
  protected final void paint(Graphics graphics) {
    if (this.isVisible() && !MkBookApp.controller.menuScreen.isContentOpen()) {
      String title = this.text;
      graphics.setFont(AppConfig.smallFont);
      int tileCount;
      // The tile count rounds up so the last tile covers the remainder: width 240 with a 100-pixel
      // image gives 3 tiles.
      if (this.width % SkinCache.topBarImage.getWidth() == 0) {
        tileCount = this.width / SkinCache.topBarImage.getWidth();
      } else {
        tileCount = this.width / SkinCache.topBarImage.getWidth() + 1;
      }

      // The title and arrows are drawn inside this loop, so a later tile may cover them and the
      // next pass repaints them. The last pass leaves them on top.
      for (int tile = 0; tile < tileCount; ++tile) {
        Image background = SkinCache.topBarImage;
        int tileX = tile * SkinCache.topBarImage.getWidth();
        graphics.drawImage(background, tileX, 0, 20);
        drawText((this.width - AppConfig.smallFont.stringWidth(title)) / 2, (AppConfig.topBarHeight - AppConfig.c_xiao) / 2, title, graphics, AppConfig.statusTextColor);
        // A busy reader hides the arrows. Otherwise they show only for current page kinds 6, 9,
        // 11, 12, 13, 16 and 18.
        if (MkBookApp.controller.getBookReader() != null && MkBookApp.controller.getBookReader().busy) {
          this.iconVisible = false;
        } else {
          boolean showIcon;
          if (PageCache.getInstance().getCurrent() != null) {
            switch (PageCache.getInstance().getCurrent().getKind()) {
              case 6:
              case 9:
              case 11:
              case 12:
              case 13:
              case 16:
              case 18:
                showIcon = true;
                break;
              default:
                showIcon = false;
            }
          } else {
            showIcon = false;
          }

          this.iconVisible = showIcon;
        }

        // 左右翻页箭头
        if (this.iconVisible && MkBookApp.controller.getBookReader() != null) {
          // Transform 3 rotates the right-arrow image 180 degrees to draw the left arrow. It is
          // skipped on page 1.
          if (MkBookApp.controller.getBookReader().pageNumber != 1) {
            int breakIndex;
            // The left arrow is centred on the boundary before the title character at
            // findBreakIndex + 2, clamped to the last index, shifted one more pixel to the left.
            if ((breakIndex = FileNameUtil.findBreakIndex(title) + 2) > title.length() - 1) {
              breakIndex = title.length() - 1;
            }

            graphics.drawRegion(SkinCache.rightScrollImage, 0, 0, SkinCache.rightScrollImage.getWidth(), SkinCache.rightScrollImage.getHeight(), 3, (this.width - AppConfig.smallFont.stringWidth(title)) / 2 + AppConfig.smallFont.stringWidth(title.substring(0, breakIndex)) - SkinCache.rightScrollImage.getWidth() / 2 - 1, (AppConfig.topBarHeight - SkinCache.rightScrollImage.getHeight()) / 2, 20);
          }

          // The right arrow starts right after the end of the title and is left out on the last
          // page.
          if (MkBookApp.controller.getBookReader().pageNumber != MkBookApp.controller.getBookReader().pageCount) {
            graphics.drawRegion(SkinCache.rightScrollImage, 0, 0, SkinCache.rightScrollImage.getWidth(), SkinCache.rightScrollImage.getHeight(), 0, (this.width - AppConfig.smallFont.stringWidth(title)) / 2 + AppConfig.smallFont.stringWidth(title), (AppConfig.topBarHeight - SkinCache.rightScrollImage.getHeight()) / 2, 20);
          }
        }
      }

      // The time's x comes from the width of "00:00" plus a 5-pixel margin, not from timeText.
      drawText(this.width - AppConfig.smallFont.stringWidth("00:00") - 5, (AppConfig.topBarHeight - AppConfig.smallFont.getHeight()) / 2 + 1, this.timeText, graphics, AppConfig.statusTextColor);
    }
  }

  // 设置文本
  public final void setText(String text) {
    if (text != null) {
      this.text = text;
    }
  }

  // 设置时间：拼接为"hh:mm"
  public final void setTime(int[] timeDigits) {
    if (timeDigits != null) {
      // The passed array is kept for getMinutes and slot 2 is never read, so {1, 2, 0, 3, 5} gives
      // "12:35" and 35 minutes.
      this.timeDigits = timeDigits;
      this.timeText = new StringBuffer()
          .append("")
          .append(timeDigits[0])
          .append(timeDigits[1])  // 时
          .append(":")
          .append(timeDigits[3])
          .append(timeDigits[4]) // 分
          .toString();
    }
  }

  // 获取分钟数
  public final int getMinutes() {
    // Reads the array set by setTime; before any call all slots are 0, giving 0.
    return timeDigits[3] * 10 + timeDigits[4];
  }

  // 绘制文本
  private static void drawText(int x, int y, String text, Graphics graphics, int color) {
    graphics.setColor(color);
    graphics.drawString(text, x, y, 20);
  }

  // 布局更新
  public final void updateLayout() {
    // Mode 0 spans the full screen; modes 1 and 2 are inset by toolBarHeight on both sides. Other
    // modes leave the layout unchanged.
    switch (AppConfig.rotation) {
      case 0:
        this.x = 0;
        this.y = 0;
        this.width = ScreenSwitcher.screenWidth;
        this.height = AppConfig.c_xiao + 10;
        break;
      case 1:
      case 2:
        // Both layouts start at y 0 with height c_xiao plus 10. A 240-pixel screen with
        // toolBarHeight 20 gives x 20 and width 200 here.
        this.x = AppConfig.toolBarHeight;
        this.width = ScreenSwitcher.screenWidth - 2 * AppConfig.toolBarHeight;
        this.y = 0;
        this.height = AppConfig.c_xiao + 10;
      default:
    }
  }

  public final boolean tick() {
    return false;
  }
}
