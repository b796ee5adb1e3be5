// Stand-in for the engine's lazy sequence: reads its iterator only when asked.
package net.sf.saxon.om;

public class LazySequence implements Sequence {

    private SequenceIterator iterator;
    private GroundedValue value;

    public LazySequence(SequenceIterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public Item head() {
        return materialize().head();
    }

    @Override
    public SequenceIterator iterate() {
        if (value == null && iterator != null) {
            SequenceIterator it = iterator;
            iterator = null;
            return it;
        }
        return materialize().iterate();
    }

    @Override
    public GroundedValue materialize() {
        if (value == null) {
            value = net.sf.saxon.value.SequenceExtent.from(iterator);
            iterator = null;
        }
        return value;
    }
}
