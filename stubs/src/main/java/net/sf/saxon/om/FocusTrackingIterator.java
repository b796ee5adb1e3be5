// Stand-in for the engine's focus tracking iterator: wraps an iterator, tracking current item and position.
package net.sf.saxon.om;

public class FocusTrackingIterator implements FocusIterator {

    private final SequenceIterator base;
    private Item current;
    private int position;

    public FocusTrackingIterator(SequenceIterator base) {
        this.base = base;
    }

    public SequenceIterator getUnderlyingIterator() {
        return base;
    }

    @Override
    public Item next() {
        current = base.next();
        position = current == null ? -1 : position + 1;
        return current;
    }

    @Override
    public Item current() {
        return current;
    }

    @Override
    public int position() {
        return position;
    }

    public boolean supportsGetLength() {
        return false;
    }

    /**
     * Always throws in this stub, so last() cannot be found through it; Saxon's class works out
     * the length, saving items when needed.
     */
    @Override
    public int getLength() {
        throw new UnsupportedOperationException("FocusTrackingIterator.getLength");
    }

    public boolean hasNext() {
        throw new UnsupportedOperationException("FocusTrackingIterator.hasNext");
    }

    public GroundedValue materialize() {
        return SequenceTool.toGroundedValue(this);
    }

    public GroundedValue getResidue() {
        return SequenceTool.toGroundedValue(this);
    }

    @Override
    public void close() {
        base.close();
    }

    public int getSiblingPosition(NodeInfo node, net.sf.saxon.pattern.NodeTest nodeTest, int allSiblings) {
        throw new UnsupportedOperationException("FocusTrackingIterator.getSiblingPosition");
    }
}
