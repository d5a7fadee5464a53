/*
 * A selectable item of type 11 holding current, total and step integer values.
 */
package app.model;

/**
 * 显示简单计数值的条目。
 */
public final class CounterItem extends Item {

    public int current, total, step;

    public CounterItem() {
        this.type = 11;
        this.selectable = true;
    }
}
