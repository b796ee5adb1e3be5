// Stand-in for the engine's reader of output:serialization-parameters elements.
package net.sf.saxon.serialize;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public class SerializationParamsHandler {
    private SerializationProperties properties = new SerializationProperties();

    /**
     * Throws here; Saxon reads the parameters from this node.
     */
    public void setSerializationParams(NodeInfo node) throws XPathException {
        throw new UnsupportedOperationException("SerializationParamsHandler.setSerializationParams");
    }

    public SerializationProperties getSerializationProperties() {
        return properties;
    }
}
