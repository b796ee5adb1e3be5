// Stand-in for the engine's custom map.
package net.sf.saxon.expr.sort;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomMap<T, U> {
    private final SimpleTypeComparison comparer;
    private final Map<T, U> map = new LinkedHashMap<>();

    public CustomMap(SimpleTypeComparison comparer) {
        this.comparer = comparer;
    }

    public SimpleTypeComparison getComparer() {
        return comparer;
    }

    public U put(T key, U value) {
        return map.put(key, value);
    }

    public U get(T key) {
        return map.get(key);
    }

    public boolean containsKey(T key) {
        return map.containsKey(key);
    }

    public Collection<U> values() {
        return map.values();
    }
}
