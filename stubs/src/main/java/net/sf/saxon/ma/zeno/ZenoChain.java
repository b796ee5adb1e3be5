// Stand-in for the engine's persistent list: add/addAll return a new chain, the old one is unchanged.
package net.sf.saxon.ma.zeno;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZenoChain<T> implements Iterable<T> {

    private final List<T> items;
    private final int size;

    public ZenoChain() {
        this(new ArrayList<>(), 0);
    }

    private ZenoChain(List<T> items, int size) {
        this.items = items;
        this.size = size;
    }

    public ZenoChain<T> add(T item) {
        List<T> list = items.size() == size ? items : new ArrayList<>(items.subList(0, size));
        list.add(item);
        return new ZenoChain<>(list, size + 1);
    }

    public ZenoChain<T> addAll(Iterable<? extends T> more) {
        ZenoChain<T> result = this;
        for (T t : more) {
            result = result.add(t);
        }
        return result;
    }

    public T get(int n) {
        return n >= 0 && n < size ? items.get(n) : null;
    }

    public int size() {
        return size;
    }

    @Override
    public Iterator<T> iterator() {
        return items.subList(0, size).iterator();
    }
}
