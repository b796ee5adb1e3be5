// Stand-in for the engine's indexed stack.
package net.sf.saxon.tree.util;

public class IndexedStack<T> {

    private final java.util.ArrayList<T> list = new java.util.ArrayList<>();

    public void push(T value) {
        list.add(value);
    }

    public T pop() {
        return list.remove(list.size() - 1);
    }

    public T peek() {
        return list.get(list.size() - 1);
    }

    public T get(int index) {
        return list.get(index);
    }

    public void set(int index, T value) {
        list.set(index, value);
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
