/*
 * Draws and drives a 22-pixel touch bar of text buttons for the book reader's search and paging
 * controls. tabSet picks one slice of the shared static label, type and action tables,
 * layoutButtons places that slice left to right, and updateSegments sizes the highlight behind the
 * selected button. Pointer input runs press, then any drags, then release: press records the start
 * and the pressed button, drag moves the selection, and release turns horizontal travel into
 * scroll steps before firing the pressed button's action through MkBookApp.controller. paint
 * offsets each button by the left of firstVisible, and tick blinks the input caret.
 */
package app.pager;

import app.core.AppConfig;
import app.skin.SkinCache;
import app.ui.Widget;
import midlet.MkBookApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagerBar extends Widget {
   /**
    * Typed page text shown in the input box; the jump action reads it from
    * menuScreen.bottomBar.pageText.
    */
   public String pageText = "";
   private String pageLabel = "1 / 1";
   private EmptyHolder chapterProgress;
   private PagerButton[] buttons;
   private int tileWidth;
   private int tileCount;
   private int tabSet = 0;
   private int firstVisible = 0;
   private int selected = 0;
   /**
    * Tab set 0 uses entries 0 to 3, set 1 entries 4 to 8 and set 2 entries 9 to 14, matching
    * buttonCounts; the label, type and action tables are read at the same index.
    */
   private static String[] buttonLabels = new String[]{"跳转", "上一个", "下一个", "返回", "上页", "下页", "pageTip", "页码", "跳页", "上页", "下页", "pageTip", "页码", "跳页", "半屏"};
   /**
    * Type 1 is a plain label, 2 has its label replaced by the reader's page counter at paint, and
    * 3 is drawn as a text box with a caret.
    */
   private static byte[] buttonTypes = new byte[]{(byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)2, (byte)3, (byte)1, (byte)1, (byte)1, (byte)2, (byte)3, (byte)1, (byte)1};
   private int[] buttonCounts = new int[]{4, 5, 6};
   /**
    * Codes match the cases in release; -10 matches none, so tapping the page counter fires
    * nothing.
    */
   private static int[] buttonActions = new int[]{1, 2, 3, 4, 5, 6, -10, 8, 9, 5, 6, -10, 8, 9, 10};
   private Font font;
   private int buttonHeight;
   private int gap;
   private int segments;
   private boolean pressed;
   /**
    * Set only by press, so release fires an action only when the selection still sits on the
    * button first touched.
    */
   private int pressedIndex;
   private int pressX;
   private boolean dragging;
   private boolean blinkOn;
   private int blinkTicks;

   /**
    * tabSet must be 0 to 2 to index buttonCounts; the selection goes back to the first button.
    */
   public final void setTab(int tabSet) {
      this.tabSet = tabSet;
      this.selected = 0;
      this.layoutButtons();
      this.updateSegments();
   }

   public PagerBar(int type, int left, int top, int width, int height) {
      super(1, 0, top, width, 22);
      this.font = AppConfig.smallFont;
      this.buttonHeight = AppConfig.c_xiao;
      this.gap = 0;
      this.segments = 0;
      this.pressed = false;
      this.pressedIndex = -1;
      this.dragging = false;
      this.chapterProgress = new EmptyHolder();
      this.tileWidth = SkinCache.tileImage.getWidth();
      if(this.tileWidth > this.width) {
         this.tileWidth = this.width;
      }

      // Rounds up so the tiles cover the whole width, e.g. width 240 with 50-pixel tiles gives 5.
      if(this.width % this.tileWidth != 0) {
         this.tileCount = this.width / this.tileWidth + 1;
      } else {
         this.tileCount = this.width / this.tileWidth;
      }

      this.layoutButtons();
      this.updateSegments();
   }

   /**
    * Height stays 22 whatever is passed, and the buttons are rebuilt for the new width.
    */
   public final void setBounds(int left, int top, int width, int height) {
      this.x = left;
      this.y = top;
      this.width = width;
      this.height = 22;
      this.layoutButtons();
   }

   private void layoutButtons() {
      this.pressed = false;
      this.pressedIndex = -1;
      // The buttons are built unshifted below, so the row starts at its first button again.
      this.firstVisible = 0;
      int labelsWidth = 0;
      int offset = 0;

      int i;
      // Buttons of the earlier tab sets come first in the shared tables
      for(i = 0; i < this.tabSet; ++i) {
         // offset is the sum of the earlier counts, e.g. 4 + 5 = 9 for tab set 2.
         offset += this.buttonCounts[i];
      }

      this.buttons = new PagerButton[this.buttonCounts[this.tabSet]];

      for(i = 0; i < this.buttonCounts[this.tabSet]; ++i) {
         labelsWidth += this.font.stringWidth(buttonLabels[i + offset]);
      }

      // Spreads the leftover width over the gaps between buttons, then clamps the gap to 15..30.
      // For example, width 240, labels 100 and 4 buttons give 120 / 3 = 40, clamped to 30.
      if(this.width - 20 - labelsWidth > 0) {
         this.gap = (this.width - 20 - labelsWidth) / (this.buttonCounts[this.tabSet] - 1);
      } else {
         this.gap = 15;
      }

      if(this.gap < 15) {
         this.gap = 15;
      }

      if(this.gap > 30) {
         this.gap = 30;
      }

      for(i = 0; i < this.buttonCounts[this.tabSet]; ++i) {
         if(i == 0) {
            // The first button starts 10 pixels in, and each button is centered vertically in the
            // 22-pixel bar.
            this.buttons[i] = new PagerButton(buttonTypes[i + offset], 10, (this.height - this.buttonHeight) / 2, this.font.stringWidth(buttonLabels[i + offset]), this.buttonHeight, buttonLabels[i + offset], buttonActions[i + offset]);
         } else {
            // Each next left is the previous left plus the previous label width plus the gap; a
            // button's width is its label width.
            this.buttons[i] = new PagerButton(buttonTypes[i + offset], this.buttons[i - 1].getLeft() + this.font.stringWidth(buttonLabels[i + offset - 1]) + this.gap, (this.height - this.buttonHeight) / 2, this.font.stringWidth(buttonLabels[i + offset]), this.buttonHeight, buttonLabels[i + offset], buttonActions[i + offset]);
         }
      }

   }

   // Number of center images needed to cover the selected button, rounded to the nearest
   private void updateSegments() {
      // Example: a 40-pixel button with 16-pixel center images covers 60 pixels; 60 % 16 = 12 is
      // at least half, so 60 / 16 + 1 = 4 segments.
      if((this.buttons[this.selected].getWidth() + 20) % SkinCache.functionCenterImage.getWidth() < SkinCache.functionCenterImage.getWidth() / 2) {
         this.segments = (this.buttons[this.selected].getWidth() + 20) / SkinCache.functionCenterImage.getWidth();
      } else {
         this.segments = 1 + (this.buttons[this.selected].getWidth() + 20) / SkinCache.functionCenterImage.getWidth();
      }

   }

   /**
    * Starts a gesture by recording pressX for release and marking the hit button as pressed;
    * points outside the bar return false.
    */
   public final boolean press(int pointX, int pointY) {
      if(inRect(this.x, this.y, this.width, this.height, pointX, pointY)) {
         this.dragging = true;
         this.pressX = pointX;
         this.selectAt(pointX, pointY, true);
         this.updateSegments();
         return true;
      } else {
         return false;
      }
   }

   public final boolean release(int pointX, int pointY) {
      if(inRect(this.x, this.y, this.width, this.height, pointX, pointY)) {
         int previousSelected = this.selected;
         int step;
         // Rightward travel scrolls left and leftward travel scrolls right, one step per width of
         // the second button. For example, pressX 50, release at 130 and width 30 give 2 left
         // steps.
         if(this.dragging) {
            if(pointX > this.pressX) {
               for(step = 0; step < (pointX - this.pressX) / this.buttons[1].getWidth(); ++step) {
                  this.scroll(Canvas.LEFT);
               }
            } else {
               for(step = 0; step < (this.pressX - pointX) / this.buttons[1].getWidth(); ++step) {
                  this.scroll(Canvas.RIGHT);
               }
            }
         }

         // Scrolling only moves the row; the selection goes back to where it was before the steps.
         this.selected = previousSelected;
         this.dragging = false;
         // pressed is false if the last press or drag missed every button.
         if(this.pressed && this.pressedIndex == this.selected) {
            int action = this.buttons[this.selected].getActionCode();
            switch(action) {
            case 1:
               // With no hits at the end of the search, a dialog is shown instead; the top bar is
               // hidden either way.
               if(MkBookApp.controller.getBookReader().hitExcerpts.size() == 0 && MkBookApp.controller.getBookReader().atEnd) {
                  MkBookApp.controller.showDialog("没有搜索到内容，请返回到上个页面！", "", "返回", (byte)9, (byte)10, null);
               } else {
                  MkBookApp.controller.getBookReader().showSearchHit();
               }

               MkBookApp.controller.menuScreen.topBar.setVisible(false);
               break;
            case 2:
               MkBookApp.controller.getBookReader().step(-1);
               break;
            case 3:
               MkBookApp.controller.getBookReader().step(1);
               break;
            case 4:
               MkBookApp.controller.menuScreen.topBar.setVisible(false);
               MkBookApp.controller.getBookReader().finishSearch();
               break;
            case 5:
               MkBookApp.controller.getBookReader().handleKeyNavigate(Canvas.LEFT);
               break;
            case 6:
               MkBookApp.controller.getBookReader().handleKeyNavigate(Canvas.RIGHT);
               break;
            case 8:
               MkBookApp.controller.getBookReader().promptPageNumber();
               break;
            case 9:
               MkBookApp.controller.getBookReader().goToPage(MkBookApp.controller.menuScreen.bottomBar.pageText);
               break;
            case 10:
               MkBookApp.controller.menuScreen.toggleFullScreen();
            }
         }

         // Clearing both ends the gesture, so a later release without a new press fires nothing.
         this.pressed = false;
         this.pressedIndex = -1;
         this.updateSegments();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Moves the selection without touching pressedIndex, so sliding onto another button stops its
    * action from firing on release.
    */
   public final boolean drag(int pointX, int pointY) {
      if(inRect(this.x, this.y, this.width, this.height, pointX, pointY)) {
         this.selectAt(pointX, pointY, false);
         this.updateSegments();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Points are screen-based while button positions are bar-relative, hence the added x and y. On
    * a miss, pressed stays false and selected is unchanged.
    */
   private void selectAt(int pointX, int pointY, boolean markPressed) {
      this.pressed = false;

      for(int i = 0; i < this.buttons.length; ++i) {
         if(inRect(this.buttons[i].getLeft() + this.x, this.buttons[i].getTop() + this.y, this.buttons[i].getWidth(), this.buttons[i].getHeight(), pointX, pointY)) {
            if(markPressed) {
               this.pressedIndex = i;
            }

            this.selected = i;
            this.pressed = true;
            return;
         }
      }

   }

   /**
    * Both edges are inclusive, so the hit area is one pixel wider and taller than the given size.
    */
   private static boolean inRect(int left, int top, int width, int height, int pointX, int pointY) {
      return pointX >= left && pointX <= left + width && pointY >= top && pointY <= top + height;
   }

   private void scroll(int direction) {
      switch(direction) {
      case Canvas.LEFT:
         // With the row unshifted, moving left only steps the selection back, stopping at the
         // first button.
         if(this.firstVisible == 0) {
            if(this.selected <= 0) {
               return;
            }

            --this.selected;
         }

         if(this.firstVisible > 0) {
            // At the left edge of the visible part, the previous button becomes firstVisible and
            // every button shifts so that it sits at left 0.
            if(this.selected == this.firstVisible) {
               --this.firstVisible;
               int shift = this.buttons[this.firstVisible].getLeft();

               for(int i = 0; i < this.buttonCounts[this.tabSet]; ++i) {
                  this.buttons[i].setLeft(this.buttons[i].getLeft() - shift);
               }

               --this.selected;
            } else if(this.selected > this.firstVisible) {
               --this.selected;
            }
         }

         this.updateSegments();
         break;
      case Canvas.RIGHT:
         if(this.selected < this.buttonCounts[this.tabSet] - 1) {
            // Selects the next button if its right edge fits in the bar. Otherwise the row shifts
            // so the new firstVisible sits at left 10, and the next button is selected only if it
            // then fits.
            if(this.buttons[this.selected + 1].getLeft() + this.buttons[this.selected + 1].getWidth() < this.width) {
               ++this.selected;
            } else {
               ++this.firstVisible;
               int firstLeft = this.buttons[this.firstVisible].getLeft();
               int shift = firstLeft - 10;

               for(int i = 0; i < this.buttonCounts[this.tabSet]; ++i) {
                  this.buttons[i].setLeft(this.buttons[i].getLeft() - shift);
               }

               if(this.buttons[this.selected + 1].getLeft() + this.buttons[this.selected + 1].getWidth() < this.width) {
                  ++this.selected;
               }
            }
         }

         this.updateSegments();
      }

   }

   protected final void paint(Graphics graphics) {
      if(this.isVisible()) {
         int i;
         for(i = 0; i < this.tileCount; ++i) {
            // Graphics anchor 20 is TOP | LEFT; the tiles repeat across the bar.
            graphics.drawImage(SkinCache.tileImage, i * this.tileWidth, 0, 20);
         }

         // The page counter and input box get no highlight. Other buttons get a left cap, segments
         // - 2 center images and a right cap, placed relative to firstVisible.
         if(this.buttons[this.selected].getType() != 2 && this.buttons[this.selected].getType() != 3) {
            graphics.drawImage(SkinCache.leftArrowImage, this.buttons[this.selected].getLeft() - this.buttons[this.firstVisible].getLeft(), 0, 20);

            for(i = 1; i < this.segments - 1; ++i) {
               graphics.drawImage(SkinCache.functionCenterImage, this.buttons[this.selected].getLeft() - this.buttons[this.firstVisible].getLeft() + SkinCache.functionCenterImage.getWidth() * i, 0, 20);
            }

            graphics.drawImage(SkinCache.rightArrowImage, this.buttons[this.selected].getLeft() - this.buttons[this.firstVisible].getLeft() + SkinCache.functionCenterImage.getWidth() * (this.segments - 1), 0, 20);
         }

         for(i = 0; i < this.buttons.length; ++i) {
            graphics.setFont(AppConfig.smallFont);
            graphics.setColor(AppConfig.textColor);
            if(this.buttons[i].getType() == 2) {
               // The page counter label is rebuilt from the reader's pageNumber and pageCount on
               // every paint, and the button's width follows it.
               this.pageLabel = new StringBuffer().append("").append(MkBookApp.controller.getBookReader().pageNumber).append(" / ").append(MkBookApp.controller.getBookReader().pageCount).append("").toString();
               this.buttons[i].setWidth(this.font.stringWidth(this.pageLabel));
               this.buttons[i].setLabel(this.pageLabel);
               graphics.drawString(this.pageLabel, 10 + this.buttons[i].getLeft() - this.buttons[this.firstVisible].getLeft(), this.buttons[i].getTop(), 20);
            }

            if(this.buttons[i].getType() != 3) {
               graphics.drawString(this.buttons[i].getLabel(), 10 + this.buttons[i].getLeft() - this.buttons[this.firstVisible].getLeft(), this.buttons[i].getTop(), 20);
            } else {
               // Input box with a blinking caret after the typed text
               graphics.setColor(16777215);
               graphics.fillRect(this.buttons[i].getLeft(), this.buttons[i].getTop() - 1, this.buttons[i].getWidth(), this.buttons[i].getHeight() + 2);
               if(this.blinkOn) {
                  graphics.setColor(0);
                  graphics.drawLine(this.font.stringWidth(this.pageText) + this.buttons[i].getLeft() + 2, this.buttons[i].getTop() + 1, this.font.stringWidth(this.pageText) + this.buttons[i].getLeft() + 2, this.buttons[i].getTop() + this.buttons[i].getHeight() - 2);
               }

               graphics.setColor(0);
               graphics.drawString(this.pageText, this.buttons[i].getLeft() + 1, this.buttons[i].getTop() + 1, 20);
            }
         }

      }
   }

   /**
    * blinkTicks runs 1 to 5: the caret goes off at 2 and on at 5, so it stays off for three ticks
    * and on for two, and each change marks the controller dirty. Nothing happens while the
    * controller is blocked, and false is always returned.
    */
   public final boolean tick() {
      if(!MkBookApp.controller.isBlocked()) {
         ++this.blinkTicks;
         if(this.blinkTicks == 5) {
            this.blinkTicks = 0;
            this.blinkOn = true;
            MkBookApp.controller.dirty = true;
         }

         if(this.blinkTicks == 2) {
            this.blinkOn = false;
            MkBookApp.controller.dirty = true;
         }
      }

      return false;
   }
}
