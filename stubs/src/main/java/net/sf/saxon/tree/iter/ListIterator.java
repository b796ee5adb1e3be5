// Stand-in for the engine's iterator over a list of items.
package net.sf.saxon.tree.iter;

import java.util.List;

import net.sf.saxon.om.Item;

public class ListIterator<T extends Item> implements LookaheadIterator {

    private final List<T> list;
    private int index = 0;

    public ListIterator(List<T> list) {
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return index < list.size();
    }

    @Override
    public T next() {
        return index < list.size() ? list.get(index++) : null;
    }

    public static class Of<T extends Item> extends ListIterator<T> {
        public Of(List<T> list) {
            super(list);
        }
    }
}
