// Stand-in for the engine's linked tree builder.
package net.sf.saxon.tree.linked;

import net.sf.saxon.trans.XPathException;

public class LinkedTreeBuilder extends net.sf.saxon.event.Builder {

    private final net.sf.saxon.om.Durability durability;
    private NodeFactory nodeFactory;
    private String systemId;

    public LinkedTreeBuilder(net.sf.saxon.event.PipelineConfiguration pipe) {
        this(pipe, net.sf.saxon.om.Durability.LASTING);
    }

    public LinkedTreeBuilder(net.sf.saxon.event.PipelineConfiguration pipe, net.sf.saxon.om.Durability durability) {
        super(pipe);
        this.durability = durability;
    }

    public void setNodeFactory(NodeFactory factory) {
        this.nodeFactory = factory;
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
     * Every event method here throws UnsupportedOperationException; Saxon's builder handles these
     * events to construct a linked tree, so this stub cannot build one.
     */
    @Override
    public void open() throws XPathException {
        throw new UnsupportedOperationException("LinkedTreeBuilder.open");
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        throw new UnsupportedOperationException("LinkedTreeBuilder.startDocument");
    }

    @Override
    public void endDocument() throws XPathException {
        throw new UnsupportedOperationException("LinkedTreeBuilder.endDocument");
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        throw new UnsupportedOperationException("LinkedTreeBuilder.setUnparsedEntity");
    }

    @Override
    public void startElement(net.sf.saxon.om.NodeName elemName, net.sf.saxon.type.SchemaType type,
                             net.sf.saxon.om.AttributeMap attributes, net.sf.saxon.om.NamespaceMap namespaces,
                             net.sf.saxon.s9api.Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("LinkedTreeBuilder.startElement");
    }

    @Override
    public void endElement() throws XPathException {
        throw new UnsupportedOperationException("LinkedTreeBuilder.endElement");
    }

    @Override
    public void characters(net.sf.saxon.str.UnicodeString chars, net.sf.saxon.s9api.Location location, int properties)
            throws XPathException {
        throw new UnsupportedOperationException("LinkedTreeBuilder.characters");
    }

    @Override
    public void processingInstruction(String name, net.sf.saxon.str.UnicodeString data,
                                      net.sf.saxon.s9api.Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("LinkedTreeBuilder.processingInstruction");
    }

    @Override
    public void comment(net.sf.saxon.str.UnicodeString content, net.sf.saxon.s9api.Location location, int properties)
            throws XPathException {
        throw new UnsupportedOperationException("LinkedTreeBuilder.comment");
    }

    @Override
    public void close() throws XPathException {
        throw new UnsupportedOperationException("LinkedTreeBuilder.close");
    }
}
