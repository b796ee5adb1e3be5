// Stand-in for the engine's location copier.
package net.sf.saxon.event;

public class LocationCopier {

    private final boolean wholeDocument;
    private final String systemId;

    public LocationCopier(boolean wholeDocument, String systemId) {
        this.wholeDocument = wholeDocument;
        this.systemId = systemId;
    }

    /**
     * Throws; the library returns the element's location.
     */
    public Object notifyElementNode(net.sf.saxon.om.NodeInfo element) {
        throw new UnsupportedOperationException("LocationCopier.notifyElementNode");
    }
}
