/*
 * Mutable record for one bar button: type, position and size relative to the bar, label and action
 * code. PagerBar shifts left when scrolling and rewrites width and label for page-counter buttons
 * at each paint.
 */
package app.pager;

public final class PagerButton {
   private byte type;
   /**
    * x inside the bar; PagerBar.scroll moves every button's left by the same shift, so the spacing
    * between buttons is kept.
    */
   private int left;
   private int top;
   private int width;
   private int height;
   private String label;
   private int actionCode;

   public PagerButton(byte type, int left, int top, int width, int height, String label, int actionCode) {
      this.type = type;
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.label = label;
      this.actionCode = actionCode;
   }

   public final byte getType() {
      return this.type;
   }

   public final int getLeft() {
      return this.left;
   }

   public final void setLeft(int left) {
      this.left = left;
   }

   public final int getTop() {
      return this.top;
   }

   public final int getWidth() {
      return this.width;
   }

   public final void setWidth(int width) {
      this.width = width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final String getLabel() {
      return this.label;
   }

   public final void setLabel(String label) {
      this.label = label;
   }

   public final int getActionCode() {
      return this.actionCode;
   }
}
