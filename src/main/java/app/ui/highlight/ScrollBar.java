/*
 * Draws a thin vertical scroll indicator along a screen edge. setMode places a strip from the
 * screen size, the full-screen flag, the rotation and the top, tool and time bars. paint fills a
 * rounded thumb at highlightTop with height highlightHeight; these are public fields, and this
 * class never computes them itself. In modes 2 and 3 the strip is first filled with the theme
 * background. The thumb is skipped when the reader is active on some page levels, or when
 * highlightHeight is zero.
 */
package app.ui.highlight;

import app.skin.SkinCache;

import app.core.AppConfig;

import app.cache.PageCache;

import app.ui.Widget;

import app.util.ScreenSwitcher;

import javax.microedition.lcdui.Graphics;

import midlet.MkBookApp;

public final class ScrollBar extends Widget {
   private int mode;
   public int highlightTop;
   public int highlightHeight;
   /**
    * Only index 2 is read here, as the colour of the one-pixel line drawn along the thumb.
    */
   private final int[] highlightColors;

   public ScrollBar(int type) {
      super(1, 0, 0, 0, 0);
      this.mode = 1;
      this.highlightColors = new int[]{3355443, 10192433, 12434109};
      // The strip always starts in mode 1, whatever type is passed.
      this.setMode(this.mode);
   }

   public final void setMode(int mode) {
      this.mode = mode;
      switch(mode) {
      case 1:
         // When the menu screen's time bar is showing, 22 pixels stay free at the bottom so the
         // strip ends above it.
         int bottomSpace = 0;
         if(MkBookApp.controller.menuScreen != null && MkBookApp.controller.menuScreen.timeBar != null && MkBookApp.controller.menuScreen.timeBar.isVisible()) {
            bottomSpace = 22;
         }

         // Full-screen mode uses the full height. Otherwise the strip is inset by AppConfig.topBarHeight
         // at the top and by toolBarHeight at the bottom, or on the right in other rotations.
         if(AppConfig.fullScreenMode == 1) {
            this.x = ScreenSwitcher.screenWidth - 6;
            this.y = 0;
            this.width = 6;
            this.height = ScreenSwitcher.screenHeight - bottomSpace;
         } else if(AppConfig.rotation == 0) {
            this.x = ScreenSwitcher.screenWidth - 6;
            this.y = AppConfig.topBarHeight;
            this.width = 6;
            this.height = ScreenSwitcher.screenHeight - AppConfig.topBarHeight - AppConfig.toolBarHeight - bottomSpace;
         } else {
            // Here the tool bar sits on the right, so the strip moves left by its height; for
            // example, width 240 and tool bar 30 give x = 204.
            this.x = ScreenSwitcher.screenWidth - 6 - AppConfig.toolBarHeight;
            this.y = AppConfig.topBarHeight;
            this.width = 6;
            this.height = ScreenSwitcher.screenHeight - AppConfig.topBarHeight - bottomSpace;
         }
         break;
      case 2:
      case 3:
         // Modes 2 and 3 reset the thumb to the top and keep the current width.
         this.highlightTop = 0;
         if(AppConfig.rotation == 0) {
            this.x = ScreenSwitcher.screenWidth - 6;
            this.height = ScreenSwitcher.screenHeight - AppConfig.toolBarHeight;
         } else {
            this.x = 0;
            this.height = ScreenSwitcher.screenHeight;
         }

         this.y = 0;
      }

   }

   protected final void paint(Graphics graphics) {
      // Because && binds tighter than ||, this paints when visible with no popup open, or whenever
      // a book is opened.
      if(this.isVisible() && !MkBookApp.controller.isPopupOpen() || AppConfig.isBookOpened) {
         if(SkinCache.shadowImage != null && AppConfig.isBookOpened && MkBookApp.controller.isPopupOpen()) {
            // The thumb is filled from 0, so drawing is relative to the strip; -x and -y put the
            // tiles at screen coordinates. The row count covers a partial last tile: height 320
            // with a 100-pixel image gives 4 rows.
            for(int row = 0; row < ScreenSwitcher.screenHeight / SkinCache.shadowImage.getHeight() + 1; ++row) {
               graphics.drawImage(SkinCache.shadowImage, -this.x, -this.y + row * SkinCache.shadowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
         }

         if(this.mode == 2 || this.mode == 3) {
            graphics.setColor(SkinCache.themeBackgroundColors[0]);
            graphics.fillRect(0, 0, this.width, this.height);
            graphics.setColor(AppConfig.scrollBarColor);
            graphics.fillRoundRect(1, this.highlightTop, this.width - 3, this.highlightHeight, 6, 6);
         }

         // In the reader, no thumb is drawn when there is no current page or its level is 7, 10 or
         // 14.
         if(MkBookApp.controller.isReaderActive() && (PageCache.getInstance().getCurrent() == null || PageCache.getInstance().getCurrent().getLevel() == 7 || PageCache.getInstance().getCurrent().getLevel() == 10 || PageCache.getInstance().getCurrent().getLevel() == 14)) {
            return;
         }

         if(this.highlightHeight == 0) {
            return;
         }

         graphics.setColor(AppConfig.scrollBarColor);
         graphics.fillRoundRect(1, this.highlightTop, this.width - 3, this.highlightHeight, 6, 6);
         // The inner line runs from 2 pixels below the thumb's top to 3 above its end: top 10,
         // height 40 gives y 12 to 47.
         if(AppConfig.skinIndex != 2) {
            graphics.setColor(this.highlightColors[2]);
            int lineX = 1;
            if(AppConfig.skinIndex == 1) {
               lineX = 2;
            }

            graphics.drawLine(lineX, this.highlightTop + 2, lineX, this.highlightTop + this.highlightHeight - 3);
         }
      }

   }

   public final boolean tick() {
      return false;
   }
}
