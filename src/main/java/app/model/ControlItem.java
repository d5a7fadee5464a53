/*
 * A non-selectable item of type 8 with a kind, an alignment and an optional caption.
 */
package app.model;

/**
 * 表示不携带图像或绑定命令的静态间距标记。
 * 每当内容流需要视觉上独立但不可选择的区域时就会使用它。
 */
public final class ControlItem extends Item {

    public byte kind;
    public byte align;
    public String caption;

    public ControlItem() {
        this.type = 8;
        this.selectable = false;
    }
}
