/*
 * Keeps the skin's images and colours in static fields. Most images are loaded from /Skin
 * resources; the rest are built from the current screen size and AppConfig: gradients, faded
 * strips, tiled backgrounds and a title bar. setupBuffer first fixes the screen size and any
 * rotation buffer from AppConfig.rotation. loadImages then loads the menu icons and builds the
 * toolbar, updates the layout metrics in AppConfig, builds the top bar and the input frame, and
 * ends with loadThemeImages, which applies the skinIndex palette. loadLinkImages needs all of
 * that, since it first calls buildBackgrounds. Many images load only while their field is null, so
 * releaseLinkImages, which nulls the link icons, makes the next loadLinkImages call reload them.
 */
package app.skin;

import app.core.AppConfig;
import app.ui.menu.MenuScreen;
import app.util.ImageUtil;
import app.util.ScreenSwitcher;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.MkBookApp;

public final class SkinCache {
   /**
    * Created lazily by getInstance. Every image field except bottomImage is static, so all
    * instances share them.
    */
   private static SkinCache instance;
   public static Image arrow1;
   public static Image arrow2;
   public static Image warnImage;
   public static Image localImage;
   public static Image netImage;
   public static Image skinBackground;
   public static Image titleImage;
   public static Image topBarImage;
   /**
    * The only per-instance image: set by loadImages and used as the tile in buildBackgrounds.
    */
   private Image bottomImage;
   public static Image tileImage;
   public static Image cachedBarImage;
   public static Image rightScrollImage;
   /**
    * The last bar built by getTitleBar. loadLinkImages clears it so that the next call rebuilds
    * it.
    */
   private static Image titleBarCache;
   public static Image[] menuIcons = new Image[23];
   public static Image ggbookImage;
   public static Image umdImage;
   public static Image txtImage;
   public static Image dirImage;
   public static Image chapterImage;
   public static Image functionCenterImage;
   public static Image leftArrowImage;
   public static Image rightArrowImage;
   public static Image selectedLabelImage;
   public static Image labelImage;
   public static Image luImage;
   public static Image ldImage;
   public static Image ruImage;
   public static Image rdImage;
   public static Image upImage;
   public static Image downImage;
   public static Image leftImage;
   public static Image rightImage;
   public static Image inputRightUpImage;
   public static Image inputRightDownImage;
   public static Image inputRightCenterImage;
   public static Image inputLeftUpImage;
   public static Image inputLeftDownImage;
   public static Image inputLeftCenterImage;
   public static Image inputCenterUpImage;
   public static Image inputCenterDownImage;
   public static Image inputCenterImage;
   public static Image dividerImage;
   public static Image backLinkImage;
   public static Image shadowImage;
   public static Image tabBlueImage;
   public static Image tabGreenImage;
   public static Image backButtonImage;
   public static Image toolbarImage;
   /**
    * One slot per menuFileNames entry, in the same order. Filled once, on the first loadImages
    * call.
    */
   public static Image[] menuImages;
   /**
    * Graphics of bufferImage in rotated modes, and null whenever there is no buffer.
    */
   public static Graphics canvasGraphics = null;
   public static Image bufferImage = null;
   /**
    * setupBuffer sets it to 0, 5 or 6 for rotations 0, 1 and 2. Any other rotation leaves the
    * previous value.
    */
   public static int bufferMode;
   /**
    * The order matters: index 2 (function.png) sets the toolbar height, toolBarHeight, and index 3
    * (back.png) is faded into the back button. Repeated names are loaded into separate slots.
    */
   private static final String[] menuFileNames = new String[]{
      "home.png",
      "search.png",
      "function.png",
      "back.png",
      "refurbish.png",
      "nextchapter.png",
      "nextpage.png",
      "cancel.png",
      "addbookmark.png",
      "findBook.png",
      "scanBook.png",
      "sentFile.png",
      "addsort.png",
      "mystack.png",
      "directory.png",
      "addbookmark.png",
      "findBook.png",
      "exit.png"
   };
   /**
    * Indexed by AppConfig.skinIndex, so only styles 0 to 2 are valid. The values are packed
    * 0xRRGGBB colours of the kind Graphics.setColor takes.
    */
   public static final int[] themeBackgroundColors = new int[]{1710618, 15921906, 1710618};
   /**
    * One row per skinIndex, in the same order as themeBackgroundColors. A new style needs a row here,
    * an entry there, and cases in loadThemeImages and getTitleBar.
    */
   private static int[][] themePalettes = new int[][]{
      {
         13419440,
         6737151,
         13434639,
         16750378,
         3947580,
         8948888,
         9605778,
         2631720,
         5526612,
         7632515,
         13949670,
         5658198,
         3487029,
         7895160
      },
      new int[]{
         0,
         3238597,
         15921906,
         8454273,
         3238597,
         13164274,
         16777215,
         4032208,
         1203381,
         11776947,
         16777215,
         620523,
         11447982,
         15066597
      },
      {
         6052956,
         2638955,
         5212634,
         7547565,
         2508405,
         7960953,
         10461087,
         2631720,
         5526612,
         7567486,
         13949153,
         5658198,
         3487029,
         7895160
      }
   };

   /**
    * Not synchronized: the instance is created on the first call and returned on every later one.
    */
   public static SkinCache getInstance() {
      if (instance == null) {
         instance = new SkinCache();
      }

      return instance;
   }

   /**
    * Mode 0 draws straight to the canvas. Modes 1 and 2 swap the sides and draw into bufferImage.
    * Any other rotation leaves the sizes alone and no buffer exists.
    */
   public static void setupBuffer() {
      // Both are cleared first, so an unmatched rotation, or a createImage that throws, leaves no
      // stale buffer behind.
      bufferImage = null;
      canvasGraphics = null;
      switch(AppConfig.rotation) {
         case 0:
            int width = MkBookApp.controller.getWidth();
            int height;
            // keep the stored size unless the reported height matches one of its sides
            if ((height = MkBookApp.controller.getHeight()) != ScreenSwitcher.screenWidth && height != ScreenSwitcher.screenHeight) {
               width = ScreenSwitcher.screenWidth;
               height = ScreenSwitcher.screenHeight;
            }

            // With a stored size of 240x320, a reported 240x300 keeps 240x320. A reported 320x240
            // is taken as it is, because its height of 240 equals the stored width.
            ScreenSwitcher.screenWidth = width;
            ScreenSwitcher.screenHeight = height;
            bufferImage = null;
            bufferMode = 0;
            break;
         case 1:
            // rotated: draw into an off-screen buffer with swapped sides
            width = MkBookApp.controller.getWidth();
            // A 240x320 canvas gives screenWidth 320, screenHeight 240 and a 320x240 buffer.
            ScreenSwitcher.screenWidth = MkBookApp.controller.getHeight();
            ScreenSwitcher.screenHeight = width;
            bufferImage = Image.createImage(ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
            bufferMode = 5;
            break;
         case 2:
            width = MkBookApp.controller.getWidth();
            ScreenSwitcher.screenWidth = MkBookApp.controller.getHeight();
            ScreenSwitcher.screenHeight = width;
            // Same sizes as rotation 1; only bufferMode differs.
            bufferImage = Image.createImage(ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
            bufferMode = 6;
      }

      if (bufferImage != null) {
         // When a buffer exists, drawing goes to this Graphics instead of the canvas.
         canvasGraphics = bufferImage.getGraphics();
      }
   }

   public final void loadImages() {
      try {
         // Later calls reuse the loaded icons, so only the images derived from them are rebuilt.
         if (menuImages == null) {
            menuImages = new Image[menuFileNames.length];

            for(int i = 0; i < menuFileNames.length; ++i) {
               menuImages[i] = ImageUtil.loadImage("/Skin/TouchSkin/menu/" + menuFileNames[i]);
            }
         }

         // Rebuilt from back.png on every call, as is the toolbar gradient, whose height is that
         // of function.png.
         backButtonImage = ImageUtil.fadeImage(menuImages[3], 40);
         toolbarImage = createGradientImage(ScreenSwitcher.screenWidth, menuImages[2].getHeight(), 2236962, 6710886);
         // Must come after menuImages is loaded, because it reads the height of menuImages[2], and
         // before the top bar, which is as wide as the viewWidth it sets.
         updateLayoutMetrics();
         // Nulled first, so that if building the new bar throws, no image sized for the old layout
         // remains.
         topBarImage = null;
         // viewWidth + 16 adds back the two 8-pixel margins that updateLayoutMetrics subtracts.
         topBarImage = createGradientImage(AppConfig.viewWidth + 16, AppConfig.c_xiao + 10, 1907997, 6250335);
         this.bottomImage = ImageUtil.loadImage("/Skin/ku1/bottom.png");
         // The nine input frame pieces are reloaded on every call. The images below load only
         // while their field is still null.
         inputCenterImage = ImageUtil.loadImage("/Skin/local/write/input_2/center_2.png");
         inputRightUpImage = ImageUtil.loadImage("/Skin/local/write/input_2/right_up_2.png");
         inputRightDownImage = ImageUtil.loadImage("/Skin/local/write/input_2/right_down_2.png");
         inputRightCenterImage = ImageUtil.loadImage("/Skin/local/write/input_2/right_cent_2.png");
         inputLeftUpImage = ImageUtil.loadImage("/Skin/local/write/input_2/left_up_2.png");
         inputLeftDownImage = ImageUtil.loadImage("/Skin/local/write/input_2/left_down_2.png");
         inputLeftCenterImage = ImageUtil.loadImage("/Skin/local/write/input_2/left_cent_2.png");
         inputCenterUpImage = ImageUtil.loadImage("/Skin/local/write/input_2/cent_up_2.png");
         inputCenterDownImage = ImageUtil.loadImage("/Skin/local/write/input_2/cent_down_2.png");
         if (warnImage == null) {
            warnImage = ImageUtil.loadImage("/Skin/warn.png");
         }

         if (arrow2 == null) {
            arrow2 = ImageUtil.loadImage("/Skin/arrow2.png");
         }

         if (arrow1 == null) {
            arrow1 = ImageUtil.loadImage("/Skin/arrow1.png");
         }

         if (luImage == null) {
            luImage = ImageUtil.loadImage("/Skin/local/LU.png");
         }

         if (ldImage == null) {
            ldImage = ImageUtil.loadImage("/Skin/local/LD.png");
         }

         if (ruImage == null) {
            ruImage = ImageUtil.loadImage("/Skin/local/RU.png");
         }

         if (rdImage == null) {
            rdImage = ImageUtil.loadImage("/Skin/local/RD.png");
         }

         if (leftImage == null) {
            leftImage = ImageUtil.loadImage("/Skin/local/L.png");
         }

         if (rightImage == null) {
            rightImage = ImageUtil.loadImage("/Skin/local/R.png");
         }

         if (upImage == null) {
            upImage = ImageUtil.loadImage("/Skin/local/U.png");
         }

         if (downImage == null) {
            downImage = ImageUtil.loadImage("/Skin/local/D.png");
         }

         if (functionCenterImage == null) {
            functionCenterImage = ImageUtil.loadImage("/Skin/local/function/center.png");
         }

         // Called last, so the palette is applied only after the images above loaded without an
         // exception.
         this.loadThemeImages();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * skinIndex 0 to 2 selects the images and palette. Styles 0 and 2 share images and differ
    * only in colours.
    */
   public final void loadThemeImages() {
      try {
         switch(AppConfig.skinIndex) {
            case 0:
               skinBackground = ImageUtil.loadImage("/Skin/kk.png");
               titleImage = ImageUtil.loadImage("/Skin/local/write/titleS.png");
               // Each valid style clears cachedBarImage, so no bar built under the previous style
               // is kept.
               cachedBarImage = null;
               break;
            case 1:
               skinBackground = ImageUtil.loadImage("/Skin/kk2.png");
               titleImage = ImageUtil.loadImage("/Skin/local/write/titleS.png");
               cachedBarImage = null;
               break;
            case 2:
               skinBackground = ImageUtil.loadImage("/Skin/kk.png");
               titleImage = ImageUtil.loadImage("/Skin/local/write/titleS.png");
               cachedBarImage = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // These lines sit outside the try, so they run even if an image failed to load. A
      // skinIndex outside 0 to 2 throws here uncaught.
      AppConfig.backgroundColor = themeBackgroundColors[AppConfig.skinIndex];
      // Each palette row needs at least 14 entries, since index 13 is read.
      AppConfig.pageTextColor = themePalettes[AppConfig.skinIndex][0];
      AppConfig.linkColor = themePalettes[AppConfig.skinIndex][1];
      AppConfig.focusTextColor = themePalettes[AppConfig.skinIndex][2];
      AppConfig.visitedLinkColor = themePalettes[AppConfig.skinIndex][3];
      AppConfig.focusFillColor = themePalettes[AppConfig.skinIndex][4];
      AppConfig.statusTextColor = themePalettes[AppConfig.skinIndex][5];
      AppConfig.labelHighlightColor = themePalettes[AppConfig.skinIndex][9];
      AppConfig.scrollBarColor = themePalettes[AppConfig.skinIndex][11];
      AppConfig.dividerTopColor = themePalettes[AppConfig.skinIndex][12];
      AppConfig.dividerBottomColor = themePalettes[AppConfig.skinIndex][13];
   }

   /**
    * Needs bottomImage from loadImages, and needs viewWidth and areaWidth from updateLayoutMetrics.
    * Image.createImage throws if either width is zero or less.
    */
   public final void buildBackgrounds() {
      // The divider is a 2-pixel strip as wide as viewWidth: row 0 in dividerTopColor and row 1 in
      // dividerBottomColor.
      dividerImage = null;
      int dividerWidth = AppConfig.viewWidth;
      int topColor = AppConfig.dividerTopColor;
      int bottomColor = AppConfig.dividerBottomColor;
      Image divider;
      Graphics dividerGraphics;
      (dividerGraphics = (divider = Image.createImage(dividerWidth, 2)).getGraphics()).setColor(topColor);
      dividerGraphics.drawLine(0, 0, dividerWidth, 0);
      dividerGraphics.setColor(bottomColor);
      dividerGraphics.drawLine(0, 1, dividerWidth, 1);
      dividerImage = divider;
      tabBlueImage = null;
      // All three strips span the full screen width. The blue and green tabs use alpha 70 and the
      // black shadow uses alpha 40.
      tabBlueImage = createTabImage(ScreenSwitcher.screenWidth, 20, 4919942, 70);
      tabGreenImage = null;
      tabGreenImage = createTabImage(ScreenSwitcher.screenWidth, 20, 655891, 70);
      shadowImage = null;
      shadowImage = createTabImage(ScreenSwitcher.screenWidth, 20, 0, 40);
      int areaWidth = AppConfig.areaWidth;
      // The background is exactly one tile high and areaWidth wide.
      int areaHeight = this.bottomImage.getHeight();
      Image tile = this.bottomImage;
      Image tiled;
      Graphics tiledGraphics = (tiled = Image.createImage(areaWidth, areaHeight)).getGraphics();
      // For example, with areaWidth 240 and a 50-pixel tile, tileCols = 240 / 50 + 1 = 5, covering
      // 250 pixels. Because the image is only one tile high, tileRows is always 2, and the extra
      // column and row fall outside the clip.
      int tileCols = areaWidth / tile.getWidth() + 1;
      int tileRows = areaHeight / tile.getHeight() + 1;
      tiledGraphics.setClip(0, 0, areaWidth, areaHeight);

      for(int col = 0; col < tileCols; ++col) {
         for(int row = 0; row < tileRows; ++row) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each tile's top-left corner sits on
            // the grid.
            tiledGraphics.drawImage(tile, col * tile.getWidth(), row * tile.getHeight(), 20);
         }
      }

      tileImage = tiled;
   }

   public final void loadLinkImages() {
      // Runs first, so if it throws, for example because bottomImage is null, none of the icons
      // below are loaded.
      this.buildBackgrounds();
      if (localImage == null) {
         localImage = ImageUtil.loadImage("/Skin/local/local.png");
      }

      if (netImage == null) {
         netImage = ImageUtil.loadImage("/Skin/local/net.png");
      }

      if (ggbookImage == null) {
         ggbookImage = ImageUtil.loadImage("/Skin/local/link/ggbook.png");
      }

      if (umdImage == null) {
         umdImage = ImageUtil.loadImage("/Skin/local/link/umd.png");
      }

      if (txtImage == null) {
         txtImage = ImageUtil.loadImage("/Skin/local/link/txt.png");
      }

      if (dirImage == null) {
         dirImage = ImageUtil.loadImage("/Skin/local/link/dir.png");
      }

      if (chapterImage == null) {
         chapterImage = ImageUtil.loadImage("/Skin/local/link/chapter.png");
      }

      if (backLinkImage == null) {
         backLinkImage = ImageUtil.loadImage("/Skin/local/link/back.png");
      }

      if (leftArrowImage == null) {
         leftArrowImage = ImageUtil.loadImage("/Skin/local/function/left.png");
      }

      if (rightArrowImage == null) {
         rightArrowImage = ImageUtil.loadImage("/Skin/local/function/right.png");
      }

      if (selectedLabelImage == null) {
         selectedLabelImage = ImageUtil.loadImage("/Skin/local/selLabel.png");
      }

      if (labelImage == null) {
         labelImage = ImageUtil.loadImage("/Skin/local/label.png");
      }

      if (rightScrollImage == null) {
         rightScrollImage = ImageUtil.loadImage("/Skin/rightS1.png");
      }

      // Forces getTitleBar to redraw with the current width, skin and palette on its next call.
      titleBarCache = null;
      cachedBarImage = null;
   }

   /**
    * Needs menuImages loaded and a nonzero fontHeight + lineSpacing and fontWidth, otherwise it
    * throws.
    */
   public static void updateLayoutMetrics() {
      // Must match the top bar image height used in loadImages.
      AppConfig.topBarHeight = AppConfig.c_xiao + 10;
      // Throws if loadImages has not filled menuImages yet.
      AppConfig.toolBarHeight = menuImages[2].getHeight();
      if (AppConfig.rotation != 0) {
         if (AppConfig.fullScreenMode == 0) {
            // In rotated layouts with fullScreenMode 0, a toolbar-height strip is kept on both sides.
            // With width 320 and toolBarHeight 30, viewWidth = 320 - 16 - 60 = 244 and areaWidth = 260.
            AppConfig.viewWidth = ScreenSwitcher.screenWidth - 8 - 8 - 2 * AppConfig.toolBarHeight;
            // In this layout only the title strip comes off the height, because the toolbar strips
            // take width instead.
            AppConfig.viewHeight = ScreenSwitcher.screenHeight - AppConfig.topBarHeight;
            AppConfig.viewTop = AppConfig.c_xiao + 10;
            AppConfig.areaWidth = ScreenSwitcher.screenWidth - 2 * AppConfig.toolBarHeight;
         } else {
            // Full screen, rotated: only the two 8-pixel margins are removed and the view starts
            // at the top.
            AppConfig.viewWidth = ScreenSwitcher.screenWidth - 8 - 8;
            AppConfig.viewHeight = ScreenSwitcher.screenHeight;
            AppConfig.viewTop = 0;
            AppConfig.areaWidth = ScreenSwitcher.screenWidth;
         }
      } else {
         AppConfig.viewWidth = ScreenSwitcher.screenWidth - 8 - 8;
         AppConfig.areaWidth = ScreenSwitcher.screenWidth;
         if (AppConfig.fullScreenMode == 0) {
            // Takes off the title strip and the toolbar. With smallFontHeight 14, topBarHeight is 24.
            // With toolBarHeight 30 on a 320 screen, viewHeight = 266.
            AppConfig.viewHeight = ScreenSwitcher.screenHeight - (AppConfig.topBarHeight + AppConfig.toolBarHeight);
            AppConfig.viewTop = AppConfig.c_xiao + 10;
         } else {
            AppConfig.viewHeight = ScreenSwitcher.screenHeight;
            AppConfig.viewTop = 0;
         }
      }

      // Set to the toolbar height in every branch, full screen included.
      AppConfig.bottomInset = AppConfig.toolBarHeight;
      AppConfig.layoutWidth = AppConfig.viewWidth;
      // Whole rows above the bars, as ReaderCanvas.updateLayout counts them.
      AppConfig.rowsPerPage = (AppConfig.viewHeight - MenuScreen.STATUS_BAR_HEIGHT) / (AppConfig.currentFontHeight + AppConfig.lineSpacing);

      // Integer division drops any partial character: viewWidth 224 with currentFontWidth 12 gives
      // 18 characters per line.
      AppConfig.charsPerLine = AppConfig.viewWidth / AppConfig.currentFontWidth;
   }

   public static void releaseLinkImages() {
      // Only these icons are dropped. The label, selected-label and scroll images loaded by
      // loadLinkImages are kept, so the next loadLinkImages call reloads just these.
      localImage = null;
      netImage = null;
      ggbookImage = null;
      umdImage = null;
      txtImage = null;
      dirImage = null;
      chapterImage = null;
      backLinkImage = null;
      leftArrowImage = null;
      rightArrowImage = null;
   }

   /**
    * The title is drawn only when the bar is rebuilt. A new title passed with rebuild false
    * returns the old bar. A skinIndex outside 0 to 2 leaves barImage null and throws at
    * getWidth.
    */
   public static Image getTitleBar(String title, boolean rebuild) {
      if (titleBarCache == null || rebuild) {
         // As wide as the top bar: viewWidth plus the two 8-pixel margins.
         int width = AppConfig.viewWidth + 16;
         int height = 12 + AppConfig.largeFont.getHeight();
         Image barImage = null;
         Image titleBar;
         Graphics graphics = (titleBar = Image.createImage(width, height)).getGraphics();
         int fillColor = 0;
         int lineColor = 0;
         int underlineColor = 0;
         int underlineShadeColor = 0;
         switch(AppConfig.skinIndex) {
            case 0:
               // The bar tile is loaded from its resource on each rebuild; it is not kept in a
               // field.
               barImage = ImageUtil.loadImage("/Skin/local/black/mainBar.png");
               fillColor = 2960685;
               lineColor = 4868682;
               underlineColor = 0;
               underlineShadeColor = 5000268;
               break;
            case 1:
               barImage = ImageUtil.loadImage("/Skin/local/write/mainBar.png");
               fillColor = 16777215;
               lineColor = 16777215;
               underlineColor = 13290186;
               underlineShadeColor = 13290186;
               break;
            case 2:
               barImage = ImageUtil.loadImage("/Skin/local/black/mainBar.png");
               fillColor = 1052688;
               lineColor = 2105376;
               underlineColor = 0;
               underlineShadeColor = 2697513;
         }

         graphics.setColor(lineColor);
         graphics.drawLine(0, 0, width, 0);
         graphics.setColor(fillColor);
         graphics.fillRect(0, 0, width, height);
         // One extra tile covers the remainder. For example, width 256 and a 40-pixel tile give 7
         // tiles covering 280 pixels, and the image edge cuts off the rest.
         int tiles = width / barImage.getWidth() + 1;

         for(int i = 0; i < tiles; ++i) {
            graphics.drawImage(barImage, i * barImage.getWidth(), 1, 20);
         }

         graphics.setColor(AppConfig.pageTextColor);
         graphics.setFont(AppConfig.smallFont);
         // The height comes from largeFont but the text is centred using smallFont. A largeFont of
         // 16 gives height 28, and a smallFont of 14 then puts the text at y = 7.
         graphics.drawString(title, 10, (height - AppConfig.smallFont.getHeight()) / 2, 20);
         graphics.setColor(underlineColor);
         // Two 1-pixel underline rows, at height - 4 and height - 3, inset 10 pixels on each side.
         graphics.fillRect(10, height - 4, width - 20, 1);
         graphics.setColor(underlineShadeColor);
         graphics.fillRect(10, height - 3, width - 20, 1);
         titleBarCache = titleBar;
      }

      return titleBarCache;
   }

   private static Image createGradientImage(int width, int height, int baseColor, int highlightColor) {
      Image image;
      Graphics graphics;
      graphics = (image = Image.createImage(width, height)).getGraphics();
      // The upper and lower halves are filled separately with the same colour pair. With an odd
      // height the lower half takes the extra row: height 25 splits into 12 and 13.
      ImageUtil.fillGradient(graphics, highlightColor, baseColor, 0, 0, width, height / 2, 16);
      ImageUtil.fillGradient(graphics, highlightColor, baseColor, 0, height / 2, width, height - height / 2, 1);
      return image;
   }

   // the strip is always 20 pixels high, whatever height is passed
   private static Image createTabImage(int width, int height, int color, int alpha) {
      Image image;
      Graphics graphics;
      (graphics = (image = Image.createImage(width, 20)).getGraphics()).setColor(color);
      graphics.fillRect(0, 0, width, 20);
      return ImageUtil.fadeImage(image, alpha);
   }
}
