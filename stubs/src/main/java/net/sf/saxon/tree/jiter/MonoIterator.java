// Stand-in for the engine's mono iterator.
package net.sf.saxon.tree.jiter;

public class MonoIterator<T> implements java.util.Iterator<T> {

    private T thing;

    public MonoIterator(T thing) {
        this.thing = thing;
    }

    @Override
    public boolean hasNext() {
        return thing != null;
    }

    @Override
    public T next() {
        if (thing == null) {
            throw new java.util.NoSuchElementException();
        }
        T result = thing;
        thing = null;
        return result;
    }
}
