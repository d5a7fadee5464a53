package app.ui;

import javax.microedition.lcdui.Graphics;

import app.core.ItemList;

public abstract class Container extends Widget
{
    public ItemList children = new ItemList(4);

    public Container(int animTimeslice, int x, int y, int width, int height)
    {
        super(animTimeslice, x, y, width, height);
    }

    /**
     * The child copies this container's canvas as it is at add time and does not follow later
     * changes to it.
     */
    public final void addChild(Widget widget)
    {
        widget.canvas = canvas;
        widget.parent = this;
        children.add(widget);
    }

    /**
     * Containers draw nothing themselves but their children. The canvas calls paintChildren
     * directly; a container nested in another is painted through this.
     */
    protected final void paint(Graphics g)
    {
        paintChildren(g);
    }

    /**
     * Paints every visible child with the origin moved to the child's position.
     */
    protected final void paintChildren(Graphics g)
    {
        for (int index = 0; index < children.size(); index++)
        {
            Widget child;
            if ((child = (Widget) children.get(index)).visible)
            {
                // The translate is undone after each child, so every child starts from this
                // container's origin.
                g.translate(child.x, child.y);
                child.paint(g);
                g.translate(-child.x, -child.y);
            }
        }
    }

    public final void removeChild(Widget widget)
    {
        children.remove(widget);
    }

    public boolean tick()
    {
        return false;
    }
}
