// Stand-in for the engine's tiny-tree builder.
package net.sf.saxon.tree.tiny;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;

public class TinyBuilder extends Builder {
    private Statistics statistics;

    public TinyBuilder(PipelineConfiguration pipe) {
        super(pipe);
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }

    /**
     * open, close and setUnparsedEntity do nothing here, and the other event methods and getTree
     * throw; Saxon's builder builds a tiny tree from these events and getTree returns it.
     */
    @Override
    public void open() throws net.sf.saxon.trans.XPathException {
    }

    @Override
    public void startDocument(int properties) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("TinyBuilder.startDocument");
    }

    @Override
    public void endDocument() throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("TinyBuilder.endDocument");
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws net.sf.saxon.trans.XPathException {
    }

    @Override
    public void startElement(net.sf.saxon.om.NodeName elemName, net.sf.saxon.type.SchemaType type,
                             net.sf.saxon.om.AttributeMap attributes, net.sf.saxon.om.NamespaceMap namespaces,
                             net.sf.saxon.s9api.Location location, int properties) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("TinyBuilder.startElement");
    }

    @Override
    public void endElement() throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("TinyBuilder.endElement");
    }

    @Override
    public void characters(net.sf.saxon.str.UnicodeString chars, net.sf.saxon.s9api.Location location, int properties) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("TinyBuilder.characters");
    }

    @Override
    public void processingInstruction(String name, net.sf.saxon.str.UnicodeString data, net.sf.saxon.s9api.Location location, int properties) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("TinyBuilder.processingInstruction");
    }

    @Override
    public void comment(net.sf.saxon.str.UnicodeString content, net.sf.saxon.s9api.Location location, int properties) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("TinyBuilder.comment");
    }

    @Override
    public void close() throws net.sf.saxon.trans.XPathException {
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

    public TinyTree getTree() {
        throw new UnsupportedOperationException("TinyBuilder.getTree");
    }
}
