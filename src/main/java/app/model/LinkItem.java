/*
 * A selectable item of type 4 with text, url, hint, kind, style and index. newLinkItem always sets
 * style 1.
 */
package app.model;

/**
 * 面向操作的内容项，包含显示文本、URL 和样式信息。
 */
public final class LinkItem extends Item {

    public String name;
    public String text;
    public String url;
    public String hint;

    public byte kind;
    public byte style;
    public int index;

    public LinkItem() {
        this.type = 4;
        this.selectable = true;
    }
}
