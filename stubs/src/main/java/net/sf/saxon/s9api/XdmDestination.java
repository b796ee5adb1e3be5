// Stand-in for the engine's xdm destination.
package net.sf.saxon.s9api;

public class XdmDestination implements Destination {

    /**
     * Throws here; the engine returns the tree written to this destination.
     */
    public XdmNode getXdmNode() {
        throw new UnsupportedOperationException("XdmDestination.getXdmNode");
    }
}

