/*
 * Holds one menu entry: an image, the rectangle it occupies and an index. Each value can be read
 * and replaced through a getter and setter pair, and no value is ever checked.
 */
package app.ui.menu;

import javax.microedition.lcdui.Image;

public final class MenuItem
{
    /**
     * The index is kept apart from the rectangle, so moving or resizing the item leaves it
     * unchanged.
     */
    private int index;
    private Image image;
    private int x;
    private int y;
    private int width;
    private int height;
    
    /**
     * The index comes last, after the rectangle. The image is stored as given, so a null image is
     * kept and getImage returns it.
     */
    public MenuItem(final Image image, final int x, final int y, final int width, final int height, final int index) {
        this.index = index;
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    public final void setHeight(final int height) {
        this.height = height;
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final void setWidth(final int width) {
        this.width = width;
    }
    
    public final int getPosY() {
        return this.y;
    }
    
    public final void setPosY(final int y) {
        this.y = y;
    }
    
    public final int getPosX() {
        return this.x;
    }
    
    public final void setPosX(final int x) {
        this.x = x;
    }
    
    public final int getIndex() {
        return this.index;
    }
    
    public final void setIndex(final int index) {
        this.index = index;
    }
    
    public final Image getImage() {
        return this.image;
    }
    
    public final void setImage(final Image image) {
        this.image = image;
    }
}
