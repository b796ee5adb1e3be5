// Stand-in for the engine's concatenating iterable.
package net.sf.saxon.tree.jiter;

public class ConcatenatingIterable<T> implements Iterable<T> {

    private final Iterable<? extends T> first;
    private final Iterable<? extends T> second;

    public ConcatenatingIterable(Iterable<? extends T> first, Iterable<? extends T> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public java.util.Iterator<T> iterator() {
        // Copies eagerly into a list; Saxon's version iterates lazily.
        java.util.List<T> all = new java.util.ArrayList<>();
        first.forEach(all::add);
        second.forEach(all::add);
        return all.iterator();
    }
}
