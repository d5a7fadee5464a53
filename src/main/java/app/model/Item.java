package app.model;

/**
 * Base of every content item on a page: its type code, its place and its layout.
 */
public class Item {

    public byte type;
    public boolean selectable;

    /** -1 while the item is not placed. */
    public int x = -1, y = -1;
    public int width, height;

    /** 1 left, 2 centre, 3 right, 4 the rest of the line. */
    public byte layout;
    public boolean lineBreak;
}
