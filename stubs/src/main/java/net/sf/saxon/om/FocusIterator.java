// Stand-in for the engine's focus iterator: an iterator that knows its current item and position.
package net.sf.saxon.om;

public interface FocusIterator extends SequenceIterator {

    Item current();

    int position();

    default int getLength() {
        throw new UnsupportedOperationException("FocusIterator.getLength");
    }
}
