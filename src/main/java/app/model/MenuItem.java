/*
 * A selectable entry of type 10 that bundles an icon, alignment, three text lines, extra text,
 * font, timestamp, path, weight and flags. The string fields start empty and visible starts true,
 * matching newMenuItem, which replaces null strings with "".
 */
package app.model;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 主菜单磁贴的模型，将标签和样式元数据捆绑到单个实例中。
 */
public final class MenuItem extends Item {

    public Image icon;

    public byte align;
    public byte valign;

    public String titleText = "";
    public String summary = "";
    public String footer = "";

    public String extra = "";

    public Font font;

    public long timestamp;

    public String path = "";

    public int weight;
    public boolean selected;
    public boolean visible = true;

    public MenuItem() {
        this.type = 10;
        this.selectable = true;
    }
}
