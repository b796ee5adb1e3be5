// Stand-in for the engine's absolute path.
package net.sf.saxon.om;

public class AbsolutePath {

    public void appendAttributeName(NodeName attributeName) {
        throw new UnsupportedOperationException("AbsolutePath.appendAttributeName");
    }

    public String getPathUsingUris() {
        throw new UnsupportedOperationException("AbsolutePath.getPathUsingUris");
    }

    /**
     * This throws here; the engine builds this node's path.
     */
    public static AbsolutePath pathToNode(NodeInfo node) {
        throw new UnsupportedOperationException("AbsolutePath.pathToNode");
    }
}

