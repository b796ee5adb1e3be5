// Stand-in for the engine's custom set.
package net.sf.saxon.expr.sort;

import java.util.LinkedHashSet;
import java.util.Set;

public class CustomSet<T> {
    private final SimpleTypeComparison comparer;
    private final Set<T> set = new LinkedHashSet<>();

    public CustomSet(SimpleTypeComparison comparer) {
        this.comparer = comparer;
    }

    public boolean add(T value) {
        return set.add(value);
    }

    public boolean contains(T value) {
        return set.contains(value);
    }
}
