// Stand-in for the engine's int to int array map.
package net.sf.saxon.z;

public class IntToIntArrayMap extends IntToIntHashMap {
    public IntToIntArrayMap() {
    }

    public IntToIntArrayMap(int capacity) {
        super(capacity);
    }
}
