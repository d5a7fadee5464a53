/*
 * A non-selectable item of type 7 holding a label string and a value string.
 */
package app.model;

/**
 * 提供键/值两段文本的不可选择条目。
 */
public final class InfoItem extends Item {

    public String label;
    public String value;

    public InfoItem() {
        this.type = 7;
        this.selectable = false;
    }
}
