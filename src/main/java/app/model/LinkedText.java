/*
 * A selectable text node of type 2 that carries an anchor url and a checked flag.
 */
package app.model;

/**
 * 带链接地址的可点击文本。
 */
public class LinkedText extends TextNode {

    public String anchor;

    public boolean checked;

    public LinkedText() {
        this.type = 2;
        this.anchor = null;
        this.selectable = true;
    }
}
