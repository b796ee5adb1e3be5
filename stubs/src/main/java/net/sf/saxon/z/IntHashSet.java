// Stand-in for the engine's int hash set.
package net.sf.saxon.z;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class IntHashSet implements IntSet {
    protected final Set<Integer> values;

    public IntHashSet() {
        this(new HashSet<>());
    }

    public IntHashSet(int capacity) {
        this(new HashSet<>(Math.max(capacity, 4)));
    }

    protected IntHashSet(Set<Integer> values) {
        this.values = values;
    }

    protected void checkMutable() {
        if (!isMutable()) {
            throw new UnsupportedOperationException("immutable IntSet");
        }
    }

    @Override
    public IntSet copy() {
        IntHashSet result = new IntHashSet(values.size());
        result.values.addAll(values);
        return result;
    }

    @Override
    public void clear() {
        checkMutable();
        values.clear();
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean contains(int value) {
        return values.contains(value);
    }

    @Override
    public boolean remove(int value) {
        checkMutable();
        return values.remove(value);
    }

    @Override
    public boolean add(int value) {
        checkMutable();
        return values.add(value);
    }

    @Override
    public IntIterator iterator() {
        Iterator<Integer> it = values.iterator();
        return new IntIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public int next() {
                return it.next();
            }
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntHashSet && values.equals(((IntHashSet) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
