// Stand-in for the engine's iterator that can tell whether another item follows.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.SequenceIterator;

public interface LookaheadIterator extends SequenceIterator {

    boolean hasNext();

    default boolean supportsHasNext() {
        return true;
    }
}
