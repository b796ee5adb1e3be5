// Stand-in for the engine's content handler proxy.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

import org.xml.sax.ContentHandler;

public class ContentHandlerProxy implements Receiver {

    private ContentHandler handler;
    private PipelineConfiguration pipe;
    private String systemId;

    public ContentHandlerProxy() {
    }

    public ContentHandlerProxy(ContentHandler handler) {
        this.handler = handler;
    }

    public void setUnderlyingContentHandler(ContentHandler handler) {
        this.handler = handler;
    }

    public ContentHandler getUnderlyingContentHandler() {
        return handler;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    /**
     * All event methods in this stub throw UnsupportedOperationException; the library's proxy
     * turns each event into calls on the SAX ContentHandler.
     */
    @Override
    public void open() throws XPathException {
        throw new UnsupportedOperationException("ContentHandlerProxy.open");
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        throw new UnsupportedOperationException("ContentHandlerProxy.startDocument");
    }

    @Override
    public void endDocument() throws XPathException {
        throw new UnsupportedOperationException("ContentHandlerProxy.endDocument");
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        throw new UnsupportedOperationException("ContentHandlerProxy.setUnparsedEntity");
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("ContentHandlerProxy.startElement");
    }

    @Override
    public void endElement() throws XPathException {
        throw new UnsupportedOperationException("ContentHandlerProxy.endElement");
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("ContentHandlerProxy.characters");
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("ContentHandlerProxy.processingInstruction");
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("ContentHandlerProxy.comment");
    }

    @Override
    public void close() throws XPathException {
        throw new UnsupportedOperationException("ContentHandlerProxy.close");
    }
}
