/*
 * Draws a reading-progress strip with a clock: a two-tone line with a marker at the current
 * percent, the percent text beside it, then a clock icon and the time text. layout sets barLength,
 * which paint uses for every position; before layout it is 0. setPercent stores the value in
 * hundredths of a percent, 0 to 10000. setRunning shows or hides the bar, and setTimeText replaces
 * the clock string.
 */
package app.ui.timebar;

import app.reader.page.TextPainter;

import app.core.AppConfig;

import app.core.FileNameUtil;

import app.pager.EmptyHolder;

import app.ui.Widget;

import app.util.ImageUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.MkBookApp;

public final class TimeProgressBar extends Widget {
   private int barLength;
   public boolean enabled;
   private String timeText;
   private Image timeIcon;
   private int gapWidth;
   private int labelGap;
   private int timeIconWidth;
   private int margin;
   public int percent;
   /**
    * Always set together with percent; it positions the marker, while percent feeds the text.
    */
   private int displayPercent;
   private EmptyHolder subView;

   public TimeProgressBar(int x, int y, int width, int height, int flags) {
      super(1, 0, width, height, flags);
      this.percent = 0;
      this.timeText = "14.00";
      this.margin = 5;
      this.enabled = false;
      String infoText = MkBookApp.controller.statusBar.timeText;
      // Joins parts 0 and 1, then " : ", then parts 3 and 4, so the array needs at least five
      // entries.
      int[] parts = FileNameUtil.parseNumbers(infoText);
      this.timeText = "" + parts[0] + parts[1] + " : " + parts[3] + parts[4];
      this.subView = new EmptyHolder();
      this.timeIcon = ImageUtil.loadImage("/Skin/local/timeImg.png");
      this.timeIconWidth = this.timeIcon.getWidth();
      // gapWidth reserves five digit widths plus one small-font character for the percent label;
      // labelGap reserves five more digits for the time text.
      this.gapWidth = AppConfig.digitWidth * 5 + AppConfig.w_xiao;
      this.labelGap = AppConfig.digitWidth * 5;
   }

   public final void layout(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      // Width 240, margin 5, icon 16, digitWidth 6 and w_xiao 12 give 240 - 10 - 16 - 42 - 30 - 6
      // = 136.
      this.barLength = this.width - (this.margin << 1) - this.timeIconWidth - this.gapWidth - this.labelGap - 6;
   }

   public final boolean tick() {
      return false;
   }

   public final void setPercent(int value) {
      // -1 leaves the value untouched, and 9990 or more snaps to 10000, so 9995 is stored as
      // 10000.
      if(value != -1) {
         if(value >= 9990) {
            value = 10000;
         }

         this.percent = value;
         this.displayPercent = value;
      }
   }

   /**
    * A running bar is shown and enabled, so its clock is drawn.
    */
   public final boolean isRunning() {
      return this.isVisible() && this.enabled;
   }

   /**
    * Setting both flags together keeps isRunning equal to the argument.
    */
   public final void setRunning(boolean running) {
      this.enabled = running;
      this.setVisible(running);
   }

   public final void setTimeText(String text) {
      this.timeText = text;
   }

   protected final void paint(Graphics graphics) {
      // A bar the reader has stopped (no text book open) is not drawn.
      if(this.isVisible() && this.enabled && !MkBookApp.controller.isPopupOpen()) {
         TextPainter.getInstance();
         TextPainter.drawBarBackground(graphics, this.x, this.y, this.width, this.height + 2, this.x, this.y, false);
         graphics.setFont(AppConfig.smallFont);
         int lineColor = 0;
         int shadowColor = 0;
         int textColor = 0;
         int markerColor = 0;
         // Any other skin index leaves all four colours at 0.
         switch(AppConfig.skinIndex) {
         case 0:
            lineColor = 0;
            shadowColor = 5000268;
            textColor = 16777215;
            markerColor = 10197915;
            break;
         case 1:
            lineColor = 13290186;
            shadowColor = 13290186;
            textColor = 7368816;
            markerColor = 8421504;
            break;
         case 2:
            lineColor = 2434341;
            shadowColor = 2434341;
            textColor = 6118749;
            markerColor = 4671303;
         }

         graphics.setColor(lineColor);
         graphics.drawLine(this.margin, this.height / 2, this.margin + this.barLength, this.height / 2);
         graphics.setColor(shadowColor);
         graphics.drawLine(this.margin, this.height / 2 + 1, this.margin + this.barLength, this.height / 2 + 1);
         graphics.setColor(markerColor);
         // The 5 by 4 marker ends at the percent position; multiplying before dividing keeps
         // precision. With barLength 136 and 5000, x = 5 + 68 - 5 = 68, and at 0 it starts 5
         // pixels left of the line.
         graphics.fillRect(this.margin + (this.barLength * this.displayPercent / 10000 - 5), this.height / 2 - 1, 5, 4);
         graphics.setColor(textColor);
         StringBuffer buffer = new StringBuffer();
         TextPainter.getInstance();
         graphics.drawString(buffer.append(TextPainter.formatFixedPoint(this.percent, 2)).append("%").toString(), this.margin + this.barLength + 2, (this.height - AppConfig.c_xiao) / 2, Graphics.TOP | Graphics.LEFT);
         // The icon is centred in a slot after the percent label's gap, and the time text starts 2
         // pixels past the icon.
         graphics.drawImage(this.timeIcon, this.margin + this.barLength + 2 + this.gapWidth + 2 + this.timeIconWidth / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
         graphics.drawString(this.timeText, this.margin + this.barLength + 2 + this.gapWidth + 2 + this.timeIconWidth + 2, (this.height - AppConfig.c_xiao) / 2, Graphics.TOP | Graphics.LEFT);
      }

   }
}
