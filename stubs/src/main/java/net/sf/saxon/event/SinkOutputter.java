// Stand-in for the engine's sink outputter.
package net.sf.saxon.event;

/**
 * Drops every outputter event through empty bodies. Only the system identifier is kept, stored by
 * setSystemId and returned unchanged by getSystemId.
 */
public class SinkOutputter extends Outputter {

    @Override
    public void startDocument(int properties) {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startElement(net.sf.saxon.om.NodeName elemName, net.sf.saxon.type.SchemaType type,
                             net.sf.saxon.om.AttributeMap attributes, net.sf.saxon.om.NamespaceMap namespaces,
                             net.sf.saxon.s9api.Location location, int properties) {
    }

    @Override
    public void startElement(net.sf.saxon.om.NodeName elemName, net.sf.saxon.type.SchemaType type,
                             net.sf.saxon.s9api.Location location, int properties) {
    }

    @Override
    public void namespace(String prefix, net.sf.saxon.om.NamespaceUri namespaceUri, int properties) {
    }

    @Override
    public void attribute(net.sf.saxon.om.NodeName attName, net.sf.saxon.type.SimpleType typeCode, String value,
                          net.sf.saxon.s9api.Location location, int properties) {
    }

    @Override
    public void endElement() {
    }

    @Override
    public void characters(net.sf.saxon.str.UnicodeString chars, net.sf.saxon.s9api.Location location, int properties) {
    }

    @Override
    public void processingInstruction(String name, net.sf.saxon.str.UnicodeString data, net.sf.saxon.s9api.Location location, int properties) {
    }

    @Override
    public void comment(net.sf.saxon.str.UnicodeString content, net.sf.saxon.s9api.Location location, int properties) {
    }

    @Override
    public void append(net.sf.saxon.om.Item item, net.sf.saxon.s9api.Location location, int properties) {
    }

    private String systemId;

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }
}
