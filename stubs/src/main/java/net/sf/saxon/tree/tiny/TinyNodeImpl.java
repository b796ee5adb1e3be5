// Stand-in for the engine's tiny node impl.
package net.sf.saxon.tree.tiny;

public class TinyNodeImpl {
    public static final char[] NODE_LETTER =
            {'x', 'e', 'a', 't', 'x', 'x', 'x', 'p', 'c', 'r', 'x', 'x', 'x', 'n'};

    /**
     * Both methods throw, unlike the engine's.
     */
    public int getNodeNumber() {
        throw new UnsupportedOperationException("TinyNodeImpl.getNodeNumber");
    }

    public TinyNodeImpl getParent() {
        throw new UnsupportedOperationException("TinyNodeImpl.getParent");
    }

}
