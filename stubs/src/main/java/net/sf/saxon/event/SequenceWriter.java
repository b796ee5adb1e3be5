// Stand-in for the engine's sequence writer: a receiver that hands each item it is given to write().
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public abstract class SequenceWriter implements Receiver {

    private PipelineConfiguration pipe;

    public SequenceWriter(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public abstract void write(Item item) throws XPathException;

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    @Override
    public void open() throws XPathException {
    }

    /**
     * These tree events throw in this stub, while Saxon's SequenceWriter builds a node from them
     * and hands the finished node to write(). Here only append() ever reaches write().
     */
    @Override
    public void startDocument(int properties) throws XPathException {
        throw new UnsupportedOperationException("SequenceWriter.startDocument");
    }

    @Override
    public void endDocument() throws XPathException {
        throw new UnsupportedOperationException("SequenceWriter.endDocument");
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("SequenceWriter.startElement");
    }

    @Override
    public void endElement() throws XPathException {
        throw new UnsupportedOperationException("SequenceWriter.endElement");
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("SequenceWriter.characters");
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("SequenceWriter.processingInstruction");
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("SequenceWriter.comment");
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        write(item);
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
}
