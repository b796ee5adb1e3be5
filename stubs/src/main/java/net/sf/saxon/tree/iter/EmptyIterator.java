// Stand-in for the engine's empty iterator.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class EmptyIterator implements SequenceIterator {
    private static final EmptyIterator THE_INSTANCE = new EmptyIterator();

    public static EmptyIterator getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public Item next() {
        return null;
    }

    public static AxisIterator ofNodes() {
        return OfNodes.THE_INSTANCE;
    }

    public static class OfNodes implements AxisIterator {
        public static final OfNodes THE_INSTANCE = new OfNodes();

        @Override
        public net.sf.saxon.om.NodeInfo next() {
            return null;
        }
    }
}
