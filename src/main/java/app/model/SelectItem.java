/*
 * A selectable item of type 5 with a caption, a pixel size, a selected index and (key, value)
 * choice pairs.
 */
package app.model;

/**
 * 下拉选择控件的模型。
 */
public final class SelectItem extends Item {

    public String caption;
    public int width, height;

    public int selectedIndex;

    public String[][] choices;

    public SelectItem() {
        this.type = 5;
        this.selectable = true;
    }
}
