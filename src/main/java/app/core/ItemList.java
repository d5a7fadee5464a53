/*
 * A Vector with shorter calls that take the index first; insertAt and insert do the same thing,
 * and removeAt returns the element it takes out.
 */
package app.core;

import java.util.Vector;

/**
 * The app's growable list of objects.
 */
public class ItemList extends Vector {

    public ItemList() {
        super();
    }

    public ItemList(int capacity) {
        super(capacity);
    }

    public ItemList(int capacity, int increment) {
        super(capacity, increment);
    }

    public final void append(Object o) {
        addElement(o);
    }

    public final void insertAt(int index, Object o) {
        insertElementAt(o, index);
    }

    public final void insert(int index, Object o) {
        insertElementAt(o, index);
    }

    public final Object removeAt(int index) {
        // Read before removal, since removeElementAt shifts later elements down; a bad index
        // throws here, leaving the list unchanged.
        Object o = elementAt(index);
        removeElementAt(index);
        return o;
    }
}
