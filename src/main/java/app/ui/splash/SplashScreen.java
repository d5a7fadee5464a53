package app.ui.splash;

import app.reader.ReaderCanvas;

import app.skin.SkinCache;

import app.core.AppConfig;

import app.core.ItemList;

import app.ui.Widget;

import app.util.ImageUtil;

import app.util.ScreenSwitcher;

import net.rentarex.RequestQueue;

import store.AppRecordStore;

import store.RecordStoreWrapper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.MkBookApp;

/**
 * State 1 shows the scrollable notice with two choices; state 2 shows the loading screen while
 * run() loads on its own thread.
 */
public final class SplashScreen extends Widget implements Runnable {
   public int state;
   private final byte[] rowHeights;
   private int loadingStep;
   private int dotOffset;
   private int textAreaTop;
   private int textAreaWidth;
   private int textAreaHeight;
   private int scrollOffset;
   private int textBottom;
   private int textMargin;
   private Image logoImage;
   private Image backgroundImage;
   private String[] loadingTexts;
   private String[] tipTexts;
   private int tipIndex;
   private int frameCounter;
   private int dotPhase;
   private int tickCounter;
   private boolean showAgain;
   private boolean pointerPressedOnOk;
   private boolean pointerPressedOnCancel;

   public SplashScreen(int x, int y, int width, int height, int flags) {
      super(0, 0, 0, height, flags);
      this.state = 1;
      // Entry 1 is the gap between notice lines.
      this.rowHeights = new byte[]{11, 2, 10, 2};
      this.loadingStep = 1;
      this.dotOffset = 0;
      this.textAreaTop = 0;
      this.textAreaWidth = 0;
      this.textAreaHeight = 0;
      this.scrollOffset = 0;
      this.textBottom = 0;
      this.textMargin = 5;
      this.loadingTexts = new String[]{"启动中", "启动中", "启动中"};
      this.tipTexts = new String[]{"按2468键或方向键移动光标", "按5键或中间键确定", "按9键添加书签", "按7键更换皮肤", "按#键搜索书籍", "按3键浏览历史", "按*键发表评论", "按1键最近阅读", "按0键旋转屏幕"};
      this.tipIndex = 0;
      this.frameCounter = 0;
      this.dotPhase = 0;
      this.tickCounter = 1;
      this.showAgain = true;
      this.pointerPressedOnOk = false;
      this.pointerPressedOnCancel = false;
      this.logoImage = ImageUtil.loadImage("/Skin/g3.png");
      this.backgroundImage = ImageUtil.loadImage("/Skin/ggbook.jpg");
      RecordStoreWrapper records = null;

      // Settings live in four records of "aboutdownload", and an empty store gets the current
      // values written. Any failure keeps the defaults, and the store is always released.
      try {
         records = new RecordStoreWrapper("aboutdownload");
         if(records.size() == 0) {
            this.saveState(records);
         } else {
            AppConfig.askBeforeDownload = records.getBoolean(1);
            AppConfig.saveBookPath = records.getString(2);
            AppConfig.maxDownloads = records.getInt(3);
            this.showAgain = records.getBoolean(4);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if(records != null) {
            records.release();
         }

      }

      // With the notice turned off, start straight in state 2.
      if(this.showAgain) {
         this.layoutText();
      } else {
         this.state = 2;
      }

   }

   private void layoutText() {
      this.width = ScreenSwitcher.screenWidth;
      this.height = ScreenSwitcher.screenHeight;
      this.dotOffset = this.textMargin / 2;
      this.textAreaWidth = ScreenSwitcher.screenWidth;
      this.textAreaTop = AppConfig.c_xiao + this.textMargin;
      // Height is cut to whole lines plus both margins. Screen height 320, font 16, margin 5: top
      // 21, (320 - 21 - 16 - 2) / 18 = 15 lines, 15 * 18 + 10 = 280.
      this.textAreaHeight = (ScreenSwitcher.screenHeight - this.textAreaTop - AppConfig.c_xiao - 2) / (AppConfig.c_xiao + this.rowHeights[1]) * (AppConfig.c_xiao + this.rowHeights[1]) + 2 * this.textMargin;
      this.scrollOffset = this.textAreaTop + this.textMargin;
      this.textBottom = 0;
   }

   public final void onKey(int keyCode) {
      switch(this.state) {
      case 1:
         // Key 6 moves the text up by one line, or by less when less is hidden. It relies on
         // textBottom from the last paint.
         if(6 == keyCode) {
            if(this.textBottom > this.textAreaTop + this.textAreaHeight - this.textMargin) {
               int overflow = this.textBottom - this.textAreaTop + this.textAreaHeight - this.textMargin;
               if(overflow > AppConfig.c_xiao + this.rowHeights[1]) {
                  this.scrollOffset -= AppConfig.c_xiao + this.rowHeights[1];
               } else {
                  this.scrollOffset -= overflow;
               }
            }
         } else if(1 == keyCode) {
            // Scrolling back stops at the starting offset textMargin + textAreaTop.
            if(this.textMargin > this.scrollOffset - this.textAreaTop) {
               if(this.scrollOffset + AppConfig.c_xiao + this.rowHeights[1] < this.textMargin + this.textAreaTop) {
                  this.scrollOffset += AppConfig.c_xiao + this.rowHeights[1];
               } else {
                  this.scrollOffset = this.textMargin + this.textAreaTop;
               }
            }
         } else if(keyCode == AppConfig.releasedKey) {
            // This key turns the notice off for later starts and stores that; any other key keeps
            // it and only starts loading. Keys are ignored in state 2.
            this.showAgain = false;
            this.state = 2;
            this.saveSettings();
            this.startLoading();
         } else {
            this.showAgain = true;
            this.state = 2;
            this.startLoading();
         }
      case 2:
      default:
      }
   }

   private void saveSettings() {
      RecordStoreWrapper records = null;

      try {
         // Only record 4 changes when the store already holds data. Errors are dropped.
         if((records = new RecordStoreWrapper("aboutdownload")).size() == 0) {
            this.saveState(records);
         } else {
            records.putBoolean(4, this.showAgain);
         }
      } catch (Exception e) {
         ;
      } finally {
         if(records != null) {
            records.release();
         }

      }
   }

   public final void startLoading() {
      new Thread(this).start();
   }

   private void saveState(RecordStoreWrapper records) {
      // Record indexes 1 to 4 must match the reads in the constructor.
      records.reserveRecords(4);
      records.putBoolean(1, AppConfig.askBeforeDownload);
      records.putString(2, AppConfig.saveBookPath);
      records.putInt(3, AppConfig.maxDownloads);
      records.putBoolean(4, this.showAgain);
   }

   public final void run() {
      // loadingStep 1, 2 or 3 indexes loadingTexts in paint, so it must stay in that range.
      this.loadingStep = 1;

      try {
         MkBookApp.controller.initReaders();
         AppRecordStore.getInstance().load();
         AppRecordStore.getInstance().flush();
         AppRecordStore.getInstance();
         ItemList savedList;
         if((savedList = AppRecordStore.loadItemList()) != null) {
            int count = savedList.size();
            AppConfig.dayDates = new ItemList(count);
            // A list holding a whole entry is read back; an empty one is removed.
            if(count > 4) {
               // each entry is followed by four integer values
               for(int index = 0; index < count; ++index) {
                  AppConfig.dayDates.add(savedList.get(index));
                  int[] values = new int[4];
                  values[0] = ((Integer)savedList.get(++index)).intValue();
                  values[1] = ((Integer)savedList.get(++index)).intValue();
                  values[2] = ((Integer)savedList.get(++index)).intValue();
                  values[3] = ((Integer)savedList.get(++index)).intValue();
                  AppConfig.dayCounters.add(values);
               }
            } else {
               AppRecordStore.getInstance();
               AppRecordStore.deleteRecord(AppConfig.localTotalKey);
            }
         }

         // An unknown font size falls back to 1 and the default font.
         switch(AppConfig.fontSizeIndex) {
         case 0:
            AppConfig.currentFont = AppConfig.smallFont;
            break;
         case 1:
            AppConfig.currentFont = AppConfig.font;
            break;
         case 2:
            AppConfig.currentFont = AppConfig.largeFont;
            break;
         default:
            AppConfig.fontSizeIndex = 1;
            AppConfig.currentFont = AppConfig.font;
         }

         // Metrics are read only after the font is chosen; widths are measured with a full-width
         // character.
         AppConfig.currentFontHeight = AppConfig.currentFont.getHeight();
         AppConfig.currentFontWidth = AppConfig.currentFont.charWidth('天');
         AppConfig.c_xiao = AppConfig.smallFont.getHeight();
         AppConfig.w_xiao = AppConfig.smallFont.charWidth('天');
         RequestQueue.serverIndex = AppConfig.serverIndex;
      } catch (Exception e) {
         // A failure here is printed, and loading still goes on to step 2.
         e.printStackTrace();
      }

      this.loadingStep = 2;
      // Skins are loaded before the views are built. Step 3 is set only after that, and it enables
      // the cancel label and the exit.
      SkinCache.getInstance();
      SkinCache.setupBuffer();
      SkinCache.getInstance().loadImages();
      ((ReaderCanvas)this.getCanvas()).initViews();
      this.loadingStep = 3;
      startApp();
   }

   public final int getLoadingStep() {
      return this.loadingStep;
   }

   private static void startApp() {
      try {
         MkBookApp.controller.loadCachedPages();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void onPointerPressed(int pointerX, int pointerY) {
      // The bottom-right 40 by 40 corner acts as cancel and the bottom-left as OK; a press
      // anywhere else clears both.
      if(hitTest(ScreenSwitcher.screenWidth - 40, ScreenSwitcher.screenHeight - 40, 40, 40, pointerX, pointerY)) {
         this.pointerPressedOnCancel = true;
      } else if(hitTest(0, ScreenSwitcher.screenHeight - 40, 40, 40, pointerX, pointerY)) {
         this.pointerPressedOnOk = true;
      } else {
         this.pointerPressedOnOk = false;
         this.pointerPressedOnCancel = false;
      }
   }

   public final void onPointerReleased() {
      // At step 3, cancel exits. While the notice shows, cancel acts like the hide key and OK
      // like any other key. Both flags are cleared after every release.
      if(this.pointerPressedOnCancel && this.loadingStep == 3) {
         MkBookApp.instance.exitApp();
      } else if(this.pointerPressedOnCancel && this.state == 1) {
         this.showAgain = false;
         this.state = 2;
         this.saveSettings();
         this.startLoading();
      } else if(this.pointerPressedOnOk && this.state == 1) {
         this.showAgain = true;
         this.state = 2;
         this.startLoading();
      }

      this.pointerPressedOnOk = false;
      this.pointerPressedOnCancel = false;
   }

   private static boolean hitTest(int areaX, int areaY, int areaWidth, int areaHeight, int pointerX, int pointerY) {
      return pointerX >= areaX && pointerX <= areaX + 40 && pointerY >= areaY && pointerY <= areaY + 40;
   }

   protected final void paint(Graphics graphics) {
      try {
         // A set isResized flag forces a new layout once and is then cleared.
         if(AppConfig.isResized) {
            this.layoutText();
            AppConfig.isResized = false;
         }

         switch(this.state) {
         case 1:
            String notice = AppConfig.ggxy.toString();
            int left = this.dotOffset;
            int top = this.textAreaTop;
            int areaWidth = this.textAreaWidth;
            int areaHeight = this.textAreaHeight;
            String hideText = "不再提示";
            String okText = "确定";
            String title = "== 温馨提示 ==";

            try {
               int[] colors = new int[]{0, 16777215, 16777215, 16777215};
               graphics.setColor(colors[0]);
               graphics.fillRect(0, 0, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
               graphics.setColor(colors[1]);
               graphics.drawString(title, left + areaWidth / 2, this.textMargin, Graphics.TOP | Graphics.HCENTER);
               // Clip to the text area inside the margins so scrolled lines outside it are hidden.
               graphics.setClip(left + this.textMargin, top + this.textMargin, areaWidth - (this.textMargin << 1), areaHeight - (this.textMargin << 1));
               int lineX = left + this.textMargin;
               int lineY = this.scrollOffset;
               int maxWidth = areaWidth - (this.textMargin << 1);
               Font font = AppConfig.smallFont;
               graphics.setColor(colors[2]);
               graphics.setFont(font);
               int start = 0;
               int length = notice.length();

               // wrap the notice into lines no wider than maxWidth, also breaking at newlines
               while(start < length) {
                  // Start from AppConfig.rowsPerPage characters and clamp to what remains. Grow
                  // while one more fits, and if it never grew, shrink until it fits.
                  int count = AppConfig.rowsPerPage;
                  boolean grew = false;
                  if(length - start <= count && (count = length - start - 1) < 0) {
                     count = 0;
                  }

                  if(start < length && notice != null) {
                     while(font.substringWidth(notice, start, count + 1) <= maxWidth) {
                        ++count;
                        if(start + count == length) {
                           break;
                        }

                        grew = true;
                     }

                     if(!grew) {
                        while(font.substringWidth(notice, start, count) > maxWidth && --count != 0) {
                        }
                     }
                  }

                  int newline;
                  // A newline inside the line ends it there; the newline is consumed but not
                  // drawn.
                  if((newline = notice.substring(start, start + count).indexOf(10)) > 0) {
                     count = newline + 1;
                  }

                  if(notice.charAt(start + count - 1) == '\n') {
                     graphics.drawSubstring(notice, start, count - 1, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawSubstring(notice, start, count, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                  }

                  start += count;
                  lineY = lineY + AppConfig.c_xiao + this.rowHeights[1];
               }

               // onKey uses this to know whether text lies below the area.
               this.textBottom = lineY;
               graphics.setClip(0, 0, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
               graphics.setColor(colors[3]);
               // The arrows show which scroll directions are open.
               if(this.textBottom > this.textAreaTop + this.textAreaHeight - this.textMargin && this.scrollOffset < this.textAreaTop + this.textMargin) {
                  graphics.drawString("∨∧", areaWidth / 2, ScreenSwitcher.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
               } else if(this.textBottom > this.textAreaTop + this.textAreaHeight - this.textMargin) {
                  graphics.drawString("∨", areaWidth / 2, ScreenSwitcher.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
               } else if(this.scrollOffset < this.textAreaTop + this.textMargin) {
                  graphics.drawString("∧", areaWidth / 2, ScreenSwitcher.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
               }

               graphics.drawString(okText, 2, ScreenSwitcher.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
               graphics.drawString(hideText, ScreenSwitcher.screenWidth - 2, ScreenSwitcher.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
               return;
            } catch (Exception ignored) {
               // Any failure while drawing the notice draws nothing more this frame.
               break;
            }
         case 2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            graphics.setFont(AppConfig.smallFont);
            graphics.drawImage(this.backgroundImage, (this.width - this.backgroundImage.getWidth()) / 2, (this.height - this.backgroundImage.getHeight()) / 2 - AppConfig.c_xiao, Graphics.TOP | Graphics.LEFT);
            if(ScreenSwitcher.screenWidth >= 240) {
               graphics.drawImage(this.logoImage, 14, 14, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.drawImage(this.logoImage, 9, 9, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(16777215);
            int textWidth = AppConfig.smallFont.stringWidth(this.loadingTexts[this.loadingStep - 1]);
            // Centers the text together with 21 extra pixels on its right, where the dots go.
            int textX = (this.width - textWidth - 13 - 8) / 2;
            int textY;
            // Just below the background image, but never lower than three small-font lines above
            // the bottom.
            if((textY = (this.height - this.backgroundImage.getHeight()) / 2 - 3 + this.backgroundImage.getHeight()) > this.height - 3 * AppConfig.c_xiao - 4) {
               textY = this.height - 3 * AppConfig.c_xiao - 4;
            }

            graphics.drawString(this.loadingTexts[this.loadingStep - 1], textX, textY, Graphics.TOP | Graphics.LEFT);
            // dotPhase 0 to 3 gives that many dots.
            graphics.drawString("...".substring(3 - this.dotPhase), textX + textWidth, textY, Graphics.TOP | Graphics.LEFT);
            int halfHeight = AppConfig.c_xiao / 2;
            // Clip to the tip line; the clip is then reset to the whole screen.
            graphics.setClip(0, this.height - 2 * AppConfig.c_xiao - 2 - halfHeight / 2, ScreenSwitcher.screenWidth, AppConfig.c_xiao + halfHeight);
            graphics.setColor(16777215);
            int tip = this.tipIndex;
            graphics.drawString(this.tipTexts[tip], (this.width - AppConfig.smallFont.stringWidth(this.tipTexts[tip])) / 2, this.height - 2 * AppConfig.c_xiao - 2, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(-this.x, -this.y, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
            // The cancel label shows only once loading has reached step 3.
            if(this.loadingStep == 3) {
               graphics.drawString("取消", ScreenSwitcher.screenWidth - (AppConfig.w_xiao << 1), this.height - AppConfig.c_xiao - 1, Graphics.TOP | Graphics.LEFT);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Called once per frame and always returns false. Only state 2 animates.
    */
   public final boolean tick() {
      try {
         if(this.state == 2) {
            // Every fourth frame adds a dot, wrapping after three, and asks for a repaint.
            if(this.frameCounter % 4 == 0) {
               ++this.dotPhase;
               if(this.dotPhase == 4) {
                  this.dotPhase = 0;
               }

               if(MkBookApp.controller != null) {
                  MkBookApp.controller.dirty = true;
               }
            }

            ++this.frameCounter;
            // 240 is a multiple of 4, so the wrap keeps the dot cadence.
            if(this.frameCounter == 240) {
               this.frameCounter = 0;
            }

            ++this.tickCounter;
            // A new tip every 25 ticks, wrapping back to the first.
            if(this.tickCounter % 25 == 0) {
               ++this.tipIndex;
               if(this.tipIndex >= this.tipTexts.length) {
                  this.tipIndex = 0;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return false;
   }
}
