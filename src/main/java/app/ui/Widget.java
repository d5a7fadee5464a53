/*
 * Base for drawable items: a position, size and visibility flag on top of a tick task, with
 * subclasses supplying paint. Painters translate by x and y before calling paint, so paint draws
 * from its own origin.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.layout.WidgetTask;
import updates.TickTask;

public abstract class Widget extends TickTask
{
    public int x;
    public int y;

    protected int width;
    protected int height;
    /**
     * Paint loops skip a widget whose flag is false.
     */
    protected boolean visible = true;

    protected ViewCanvas canvas;
    public Container parent;
    private WidgetTask task;

    public Widget(int animTimeslice, int x, int y, int width, int height)
    {
        super(animTimeslice);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setVisible(boolean flag)
    {
        visible = flag;
    }

    public final WidgetTask getTask()
    {
        return task;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    protected abstract void paint(Graphics g);

    public final void reset()
    {
        if (null != task) {
            x = 0;
            y = 0;
        } else {
            task = null;
        }
    }

    public final void setSize(int w, int h)
    {
        width = w;
        height = h;
    }

    /**
     * A widget with a parent reports the canvas of that parent, which the container's addChild
     * set; otherwise it reports its own.
     */
    public final ViewCanvas getCanvas()
    {
        if (null != parent) {
            return parent.canvas;
        }
        return canvas;
    }
}
