// Stand-in for the engine's proxy outputter.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class ProxyOutputter extends Outputter {

    private final Outputter nextOutputter;
    private String systemId;

    public ProxyOutputter(Outputter next) {
        this.nextOutputter = next;
        if (next != null) {
            setPipelineConfiguration(next.getPipelineConfiguration());
        }
    }

    public Outputter getNextOutputter() {
        return nextOutputter;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void open() throws XPathException {
        nextOutputter.open();
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        nextOutputter.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        nextOutputter.endDocument();
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        nextOutputter.setUnparsedEntity(name, systemID, publicID);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        nextOutputter.startElement(elemName, type, location, properties);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        nextOutputter.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
        nextOutputter.namespace(prefix, namespaceUri, properties);
    }

    @Override
    public void namespaces(NamespaceMap bindings, int properties) throws XPathException {
        nextOutputter.namespaces(bindings, properties);
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
        nextOutputter.attribute(attName, typeCode, value, location, properties);
    }

    @Override
    public void startContent() throws XPathException {
        nextOutputter.startContent();
    }

    @Override
    public void endElement() throws XPathException {
        nextOutputter.endElement();
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        nextOutputter.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        nextOutputter.processingInstruction(name, data, location, properties);
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        nextOutputter.comment(content, location, properties);
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        nextOutputter.append(item, location, properties);
    }

    @Override
    public void append(Item item) throws XPathException {
        nextOutputter.append(item);
    }

    @Override
    public void close() throws XPathException {
        nextOutputter.close();
    }

    @Override
    public boolean usesTypeAnnotations() {
        return nextOutputter.usesTypeAnnotations();
    }
}
