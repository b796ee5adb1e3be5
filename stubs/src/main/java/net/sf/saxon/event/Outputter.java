// Stand-in for the engine's outputter: the receiver that instructions write their results to.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public abstract class Outputter implements Receiver {

    protected PipelineConfiguration pipelineConfiguration;

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipelineConfiguration = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    @Override
    public void open() throws XPathException {
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        throw new UnsupportedOperationException("Outputter.startDocument");
    }

    @Override
    public void endDocument() throws XPathException {
        throw new UnsupportedOperationException("Outputter.endDocument");
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
    }

    /**
     * Throws here, whereas the library's default calls the four-argument startElement, then
     * namespaces, then attribute for each attribute, then startContent.
     */
    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("Outputter.startElement");
    }

    @Override
    public void endElement() throws XPathException {
        throw new UnsupportedOperationException("Outputter.endElement");
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("Outputter.characters");
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("Outputter.processingInstruction");
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("Outputter.comment");
    }

    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("Outputter.startElement");
    }

    public void namespace(String prefix, net.sf.saxon.om.NamespaceUri namespaceUri, int properties) throws XPathException {
        throw new UnsupportedOperationException("Outputter.namespace");
    }

    /**
     * Throws here; the library's default calls namespace once for each binding.
     */
    public void namespaces(NamespaceMap bindings, int properties) throws XPathException {
        throw new UnsupportedOperationException("Outputter.namespaces");
    }

    public void attribute(NodeName attName, net.sf.saxon.type.SimpleType typeCode, String value, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("Outputter.attribute");
    }

    public void startContent() throws XPathException {
    }

    public boolean usesTypeAnnotations() {
        return false;
    }

    @Override
    public void close() throws XPathException {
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

    public net.sf.saxon.str.UniStringConsumer getStringReceiver(boolean asTextNode, Location loc) {
        throw new UnsupportedOperationException("Outputter.getStringReceiver");
    }

    public boolean handlesAppend() {
        return false;
    }

    public net.sf.saxon.Configuration getConfiguration() {
        return pipelineConfiguration == null ? null : pipelineConfiguration.getConfiguration();
    }
}
