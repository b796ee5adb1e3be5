// Stand-in for the engine's int set.
package net.sf.saxon.z;

public interface IntSet {
    IntSet copy();

    default IntSet mutableCopy() {
        return copy();
    }

    default boolean isMutable() {
        return true;
    }

    void clear();

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    boolean contains(int value);

    boolean remove(int value);

    boolean add(int value);

    IntIterator iterator();

    default boolean containsAll(IntSet other) {
        for (IntIterator it = other.iterator(); it.hasNext(); ) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    default boolean addAll(IntSet other) {
        boolean changed = false;
        for (IntIterator it = other.iterator(); it.hasNext(); ) {
            changed |= add(it.next());
        }
        return changed;
    }

    default IntSet union(IntSet other) {
        IntHashSet result = new IntHashSet();
        result.addAll(this);
        result.addAll(other);
        return result;
    }

    default IntSet intersect(IntSet other) {
        IntHashSet result = new IntHashSet();
        for (IntIterator it = iterator(); it.hasNext(); ) {
            int v = it.next();
            if (other.contains(v)) {
                result.add(v);
            }
        }
        return result;
    }

    default IntSet except(IntSet other) {
        IntHashSet result = new IntHashSet();
        for (IntIterator it = iterator(); it.hasNext(); ) {
            int v = it.next();
            if (!other.contains(v)) {
                result.add(v);
            }
        }
        return result;
    }
}
