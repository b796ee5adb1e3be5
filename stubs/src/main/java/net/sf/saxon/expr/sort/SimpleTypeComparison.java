// Stand-in for the engine's simple type comparison.
package net.sf.saxon.expr.sort;

public class SimpleTypeComparison {

    private static final SimpleTypeComparison INSTANCE = new SimpleTypeComparison();

    public static SimpleTypeComparison getInstance() {
        return INSTANCE;
    }

    /**
     * This and the other comparing and hashing methods throw here, where Saxon compares atomic
     * sequences.
     */
    public boolean equal(net.sf.saxon.om.AtomicSequence a, net.sf.saxon.om.AtomicSequence b) {
        throw new UnsupportedOperationException("SimpleTypeComparison.equal");
    }

    public int compareItems(net.sf.saxon.om.AtomicSequence a, net.sf.saxon.om.AtomicSequence b) {
        throw new UnsupportedOperationException("SimpleTypeComparison.compareItems");
    }

    public boolean equalOrIdentical(net.sf.saxon.om.AtomicSequence a, net.sf.saxon.om.AtomicSequence b) {
        throw new UnsupportedOperationException("SimpleTypeComparison.equalOrIdentical");
    }

    public int compareSequences(net.sf.saxon.om.AtomicSequence a, net.sf.saxon.om.AtomicSequence b) {
        throw new UnsupportedOperationException("SimpleTypeComparison.compareSequences");
    }

    public int hash(net.sf.saxon.om.AtomicSequence a) {

        throw new UnsupportedOperationException("SimpleTypeComparison.hash");
    }
}
