/*
 * A touch-driven grid of function icons that sends a command code to a MenuListener when an icon
 * is tapped. relayout picks an index list from the current page's level and the reader state, maps
 * each index to an icon and a command code, and works out grid positions and the scroll thumb
 * length. onPress, onDrag and onRelease share the press position, the selection and the scrolling
 * flag. A press marks an icon, a drag of 12 pixels cancels the tap and scrolls, and a release on
 * the pressed icon fires its command. paint draws the icons shifted by scrollY, with a highlight
 * over the selected one.
 */
package app.ixvelio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.AppConfig;
import app.cache.PageCache;
import app.listener.MenuListener;
import app.skin.SkinCache;
import app.ui.Widget;
import app.util.ImageUtil;
import app.util.ScreenSwitcher;
import midlet.MkBookApp;

public final class FunctionMenu extends Widget {
   public int scrollY;
   private int thumbLength;
   /**
    * Holds the unscrolled x and y of each visible icon relative to the widget; relayout rebuilds
    * it.
    */
   private int positions[][];
   /**
    * iconFileNames and commandCodes are parallel tables: index i gives both the image and the code
    * sent to the listener, so both must keep the same length and order.
    */
   private String[] iconFileNames = {"lastRead.png", "bookPacket.png", "bookMark.png", "addMark.png", "fullScreen_on.png", "changeCanvas.png", "replaceAccount.png", "setting.png", "replaceSkin.png", "share.png", "help.png", "exit.png", "downLManager.png", "JumpProgress.png", "localRead.png", "netRead.png", "searchWord.png", "addBookScore.png", "blueToothShare.png", "bookOperate.png"};
   private int[] commandCodes = {305, 91, 312, 313, 69, 15, 17, 6, 1118, 18, 19, 11, 71, 577, 70, 526, 511, 551, 101, 552};
   /**
    * Each menu lists indexes into the two tables above, in display order.
    */
   private int[] emptyMenu = {15, 14, 12, 4, 7, 8, 9, 10, 11};
   private int[] defaultMenu = {0, 14, 12, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11};
   private int[] readingMenu = {0, 15, 2, 17, 19, 18, 4, 7, 8, 9, 10, 11};
   private int[] bookMenu = {0, 15, 13, 16, 2, 3, 4, 7, 8, 9, 10, 11};
   private int[] localMenu = {0, 15, 2, 3, 4, 7, 8, 9, 10, 11};
   private int[] vipMenu = {0, 15, 2, 4, 7, 8, 9, 10, 11};
   /**
    * Set by relayout. Touch handling maps a grid slot through it to a table index.
    */
   private int[] activeMenu;
   private int pressY;
   private boolean tapPending;
   /**
    * pressedIndex is fixed on press, while selectedIndex follows the finger; -1 means no icon.
    */
   private int pressedIndex = -1;
   private int selectedIndex = -1;
   private int dragStartY;
   private Image[] icons;
   private Image[] visibleIcons;
   private Image touchIcon;
   private Image backIcon;
   private int itemWidth;
   private int itemHeight;
   private int contentHeight;
   private boolean scrolling;
   private MenuListener listener;

   public FunctionMenu(int left, int top, int width, int height, MenuListener listener) {
      super(1, 0, top, width, height);
      this.icons = new Image[this.iconFileNames.length];
      // positions stays null until setArea or relayout runs, so paint needs a relayout first.
      this.touchIcon = ImageUtil.loadImage("/Skin/TouchSkin/otherMenu/touch.png");
      this.backIcon = ImageUtil.loadImage("/Skin/TouchSkin/otherMenu/back.png");

      for(int index = 0; index < this.icons.length; ++index) {
         this.icons[index] = ImageUtil.loadImage((new StringBuffer()).append("/Skin/TouchSkin/otherMenu/").append(this.iconFileNames[index]).toString());
      }

      // The cell size comes from back.png, and paint centres every icon within that size.
      this.itemWidth = this.backIcon.getWidth();
      this.itemHeight = this.backIcon.getHeight();
      this.listener = listener;
   }

   public final void setArea(int left, int top, int width, int height) {
      this.x = left;
      // y is always 0, whatever top is passed, while left becomes x.
      this.y = 0;
      this.width = width;
      this.height = height;
      this.relayout();
   }

   public final void relayout() {
      int[] menu;
      // With no current page, or at level 5, the empty menu is used. Outside the reader the
      // default menu is used. Inside the reader the level picks the menu, and unlisted levels fall
      // back to the default.
      if (PageCache.getInstance().getCurrent() == null) {
         menu = this.emptyMenu;
      } else if (PageCache.getInstance().getCurrent().getLevel() == 5) {
         menu = this.emptyMenu;
      } else if (!MkBookApp.controller.isReaderActive()) {
         menu = this.defaultMenu;
      } else {
         switch(PageCache.getInstance().getCurrent().getLevel()) {
         case 6:
         case 12:
         case 13:
         case 16:
         case 18:
            menu = this.readingMenu;
            break;
         case 7:
         case 17:
            menu = this.bookMenu;
            break;
         case 10:
            menu = this.localMenu;
            break;
         case 21:
            menu = this.vipMenu;
            break;
         default:
            menu = this.defaultMenu;
            break;
         }
      }

      this.activeMenu = menu;
      this.visibleIcons = new Image[this.activeMenu.length];

      for(int index = 0; index < this.activeMenu.length; ++index) {
         this.visibleIcons[index] = this.icons[this.activeMenu[index]];
      }

      // icons are laid out in a grid, centred horizontally
      int columns = (this.width - 12 + 5) / (this.itemWidth + 5);
      int margin = (this.width - 12 + 5) % (this.itemWidth + 5) / 2;
      this.positions = new int[this.visibleIcons.length][2];
      int left = 6 + margin;
      int rowY = 6;
      int item = 0;

      for(int column = 0; item < this.positions.length; ++item) {
         // A new row starts every columns items, itemHeight + 7 pixels lower.
         if (item % columns == 0 && item != 0) {
            rowY += this.itemHeight + 7;
            column = 0;
         }

         this.positions[item][0] = left + column * (this.itemWidth + 5);
         this.positions[item][1] = rowY;
         ++column;
      }

      // Content ends half an icon below the last row. If it is taller than the view, the thumb is
      // height squared over content height, e.g. 300*300/450 = 200. Otherwise it is 0, and
      // syncScrollBar passes that on, which handleTouch treats as no bar to grab.
      this.contentHeight = this.positions[this.positions.length - 1][1] + this.itemHeight * 3 / 2;
      if (this.contentHeight > this.height) {
         this.thumbLength = this.height * this.height / this.contentHeight;
      } else {
         this.thumbLength = 0;
      }

   }

   public final boolean tick() {
      return false;
   }

   public final boolean onPress(int touchX, int touchY) {
      this.pressY = touchY;
      int offset = 0;
      if (AppConfig.rotation != 0) {
         // With rotation set, the hit area moves 6 pixels left; in both cases it is 6 pixels wider
         // than the widget.
         offset = -6;
      }

      if (hitTest(this.x + offset, this.y, this.width + 6, this.height, touchX, touchY)) {
         this.handleTouch(touchX, touchY, true);
         return true;
      } else {
         return false;
      }
   }

   public final boolean onRelease(int touchX, int touchY) {
      // Scroll-bar mode ends on every release, inside or outside the widget.
      this.scrolling = false;
      int offset = 0;
      if (AppConfig.rotation != 0) {
         offset = -6;
      }

      if (hitTest(this.x + offset, this.y, this.width + 6, this.height, touchX, touchY)) {
         // a tap fires only when released on the icon that was pressed
         if (this.tapPending && this.pressedIndex == this.selectedIndex && this.selectedIndex != -1) {
            // The slot maps through activeMenu to a table index and then to its command code, sent
            // with 0 as the second argument.
            this.listener.onMenuCommand(this.commandCodes[this.activeMenu[this.selectedIndex]], 0);
         }

         this.tapPending = false;
         this.selectedIndex = -1;
         this.dragStartY = 0;
         return true;
      } else {
         // A lift outside the widget ends the tap as well.
         this.tapPending = false;
         this.selectedIndex = -1;
         return false;
      }
   }

   public final boolean onDrag(int touchX, int touchY) {
      int offset = 0;
      if (AppConfig.rotation != 0) {
         offset = -6;
      }

      if (hitTest(this.x + offset, this.y, this.width + 6, this.height, touchX, touchY)) {
         this.handleTouch(touchX, touchY, false);
         if (!this.scrolling) {
            // Content moves with the finger: dragging up by 20 pixels raises scrollY by 20.
            this.scrollY -= touchY - this.dragStartY;
         } else {
            // dragging the scroll bar moves the content proportionally
            int delta = (touchY - this.dragStartY) * (this.contentHeight - this.height) / (this.height - MkBookApp.instance.getScrollBar().highlightHeight);
            this.scrollY += delta;
         }

         // Past the end, scrollY is clamped to the last view and the thumb is placed at the bottom
         // of the bar; above the top, both are reset to 0.
         if (this.scrollY + this.height >= this.contentHeight) {
            this.scrollY = this.contentHeight - this.height;
            // Content that fits the view does not scroll at all.
            if (this.scrollY < 0) {
               this.scrollY = 0;
            }
            MkBookApp.instance.getScrollBar().highlightTop = MkBookApp.instance.getScrollBar().getHeight() - MkBookApp.instance.getScrollBar().highlightHeight;
         } else if (this.scrollY < 0) {
            this.scrollY = 0;
            MkBookApp.instance.getScrollBar().highlightTop = 0;
         } else {
            this.syncScrollBar();
         }

         // The drag origin advances on each move, so every delta is measured from the previous
         // touch.
         this.dragStartY = touchY;
         return true;
      } else {
         return false;
      }
   }

   public final void syncScrollBar() {
      // Maps scrollY in 0..contentHeight-height onto 0..height-highlight. onDrag calls it only
      // when the content is taller than the view, so the divisor is positive.
      MkBookApp.instance.getScrollBar().highlightTop = this.scrollY * (this.height - MkBookApp.instance.getScrollBar().highlightHeight) / (this.contentHeight - this.height);
      MkBookApp.instance.getScrollBar().highlightHeight = this.thumbLength;
   }

   private static boolean hitTest(int left, int top, int width, int height, int pointX, int pointY) {
      // Edges are inclusive, so a box covers width + 1 by height + 1 pixels.
      return pointX >= left && pointX <= left + width && pointY >= top && pointY <= top + height;
   }

   private void handleTouch(int touchX, int touchY, boolean pressed) {
      if (pressed) {
         // A press records the drag origin. A press on the edge strip while the bar's highlight is
         // visible enters scroll-bar mode and skips icon hit testing.
         this.dragStartY = touchY;
         if (pressed) {
            // a press on the 10 pixel strip at the screen edge grabs the scroll bar
            boolean onScrollBar;
            if (AppConfig.rotation != 0) {
               onScrollBar = hitTest(0, 0, 10, ScreenSwitcher.screenHeight, touchX, touchY);
            } else {
               onScrollBar = hitTest(ScreenSwitcher.screenWidth - 10, 0, 10, ScreenSwitcher.screenHeight - AppConfig.toolBarHeight, touchX, touchY);
            }

            if (onScrollBar && MkBookApp.instance.getScrollBar().highlightHeight != 0) {
               this.scrolling = true;
               return;
            }
         }
      } else if (touchY - this.pressY >= 12 || touchY - this.pressY <= -12) {
         // A drag of 12 pixels or more up or down from the press point cancels the tap, but the
         // highlight keeps following the finger.
         this.tapPending = false;
      }

      // Coordinates become relative to the widget, and icons are tested at their scrolled y.
      touchX -= this.x;
      touchY -= this.y;

      for(int index = 0; index < this.visibleIcons.length; ++index) {
         if (hitTest(this.positions[index][0], this.positions[index][1] - this.scrollY, this.itemWidth, this.itemHeight, touchX, touchY)) {
            // Only a press arms the tap and fixes pressedIndex. A drag only moves the highlight,
            // so the release fires only if the highlight ends back on the pressed icon.
            if (pressed) {
               this.tapPending = true;
               this.selectedIndex = index;
               this.pressedIndex = index;
            } else {
               this.selectedIndex = index;
            }
            break;
         }
      }

   }

   protected final void paint(Graphics graphics) {
      // Draws when the widget is visible and no popup is open, or at any time a book is open.
      if (this.isVisible() && !MkBookApp.controller.isPopupOpen() || AppConfig.isBookOpened) {
         graphics.setFont(AppConfig.smallFont);
         graphics.setColor(SkinCache.themeBackgroundColors[0]);
         graphics.fillRect(0, 0, this.width, this.height);
         graphics.setColor(16777215);

         for(int index = 0; index < this.positions.length; ++index) {
            // Anchor 20 is TOP|LEFT. Each icon is centred in its cell and shifted up by scrollY.
            graphics.drawImage(this.visibleIcons[index], this.positions[index][0] + (this.itemWidth - this.visibleIcons[index].getWidth()) / 2, this.positions[index][1] + (this.backIcon.getHeight() - this.visibleIcons[index].getHeight()) / 2 - this.scrollY, 20);
         }

         if (this.selectedIndex != -1) {
            // The touch highlight image is centred over the selected cell.
            graphics.drawImage(this.touchIcon, this.positions[this.selectedIndex][0] - (this.touchIcon.getWidth() - this.itemWidth) / 2, this.positions[this.selectedIndex][1] - (this.touchIcon.getHeight() - this.itemHeight) / 2 - this.scrollY, 20);
         }

         graphics.setFont(AppConfig.smallFont);
      }

   }
}
