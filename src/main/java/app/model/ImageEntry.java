/*
 * A selectable item of type 3 pairing an image with a url, title and subtitle. newImageEntry fills
 * it in.
 */
package app.model;

import javax.microedition.lcdui.Image;

/**
 * 承载图像及其标题信息的内容条目。
 */
public final class ImageEntry extends Item {

    public String url;
    public String title;
    public String subtitle;
    public Image icon;

    public ImageEntry() {
        this.type = 3;
        this.selectable = true;
    }
}
