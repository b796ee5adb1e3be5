// Stand-in for the engine's singleton iterator.
package net.sf.saxon.tree.iter;

public class SingletonIterator<T extends net.sf.saxon.om.Item> implements net.sf.saxon.om.SequenceIterator {

    private T item;

    public SingletonIterator(T value) {
        this.item = value;
    }

    public static <T extends net.sf.saxon.om.Item> net.sf.saxon.om.SequenceIterator makeIterator(T item) {
        return item == null ? EmptyIterator.getInstance() : new SingletonIterator<>(item);
    }

    @Override
    public T next() {
        T result = item;
        item = null;
        return result;
    }
}
