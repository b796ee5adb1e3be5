// Stand-in for the engine's copy informee.
package net.sf.saxon.event;

public interface CopyInformee<T> {

    default T notifyElementNode(net.sf.saxon.om.NodeInfo element) {
        throw new UnsupportedOperationException("CopyInformee.notifyElementNode");
    }
}

