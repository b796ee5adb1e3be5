// Stand-in for the engine's iterator over a slice of an array of items.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class ArrayIterator<T extends Item> implements SequenceIterator {

    private final T[] items;
    private final int end;
    private int index;

    public ArrayIterator(T[] items, int start, int end) {
        this.items = items;
        this.index = start;
        this.end = end;
    }

    @Override
    public T next() {
        return index < end ? items[index++] : null;
    }

    public static class Of<T extends Item> extends ArrayIterator<T> {
        public Of(T[] items, int start, int end) {
            super(items, start, end);
        }
    }
}
