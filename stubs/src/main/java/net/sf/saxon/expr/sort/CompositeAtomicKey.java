// Stand-in for the engine's composite atomic key.
package net.sf.saxon.expr.sort;

public class CompositeAtomicKey implements AtomicMatchKey {

    private final java.util.List<AtomicMatchKey> keys;

    public CompositeAtomicKey(java.util.List<AtomicMatchKey> keys) {
        this.keys = keys;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompositeAtomicKey && keys.equals(((CompositeAtomicKey) o).keys);
    }

    @Override
    public int hashCode() {
        return keys.hashCode();
    }
}
