// Stand-in for the engine's tee outputter.
package net.sf.saxon.event;

/**
 * Passes each event to the first receiver and then to the second, always in that order, so an
 * XPathException from the first stops the second from seeing that event. The pipeline
 * configuration is taken from the first receiver, which must not be null. setSecondDestination can
 * swap the second target between events.
 */
public class TeeOutputter extends SequenceReceiver {

    private final Receiver seq1;
    private Receiver seq2;

    public TeeOutputter(Receiver seq1, Receiver seq2) {
        super(seq1.getPipelineConfiguration());
        this.seq1 = seq1;
        this.seq2 = seq2;
    }

    public void setSecondDestination(Receiver seq2) {
        this.seq2 = seq2;
    }

    public Receiver getSecondDestination() {
        return seq2;
    }

    @Override
    public void startDocument(int properties) throws net.sf.saxon.trans.XPathException {

        seq1.startDocument(properties);
        seq2.startDocument(properties);
    }

    @Override
    public void endDocument() throws net.sf.saxon.trans.XPathException {
        seq1.endDocument();
        seq2.endDocument();
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws net.sf.saxon.trans.XPathException {
        seq1.setUnparsedEntity(name, systemID, publicID);
        seq2.setUnparsedEntity(name, systemID, publicID);
    }

    @Override
    public void startElement(net.sf.saxon.om.NodeName elemName, net.sf.saxon.type.SchemaType type,
                             net.sf.saxon.om.AttributeMap attributes, net.sf.saxon.om.NamespaceMap namespaces,
                             net.sf.saxon.s9api.Location location, int properties) throws net.sf.saxon.trans.XPathException {
        seq1.startElement(elemName, type, attributes, namespaces, location, properties);
        seq2.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws net.sf.saxon.trans.XPathException {
        seq1.endElement();
        seq2.endElement();
    }

    @Override
    public void characters(net.sf.saxon.str.UnicodeString chars, net.sf.saxon.s9api.Location location, int properties) throws net.sf.saxon.trans.XPathException {
        seq1.characters(chars, location, properties);
        seq2.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String name, net.sf.saxon.str.UnicodeString data, net.sf.saxon.s9api.Location location, int properties) throws net.sf.saxon.trans.XPathException {
        seq1.processingInstruction(name, data, location, properties);
        seq2.processingInstruction(name, data, location, properties);
    }

    @Override
    public void comment(net.sf.saxon.str.UnicodeString content, net.sf.saxon.s9api.Location location, int properties) throws net.sf.saxon.trans.XPathException {
        seq1.comment(content, location, properties);
        seq2.comment(content, location, properties);
    }

    @Override
    public void append(net.sf.saxon.om.Item item, net.sf.saxon.s9api.Location location, int properties) throws net.sf.saxon.trans.XPathException {
        seq1.append(item, location, properties);
        seq2.append(item, location, properties);
    }

    @Override
    public void close() throws net.sf.saxon.trans.XPathException {
        seq1.close();
        seq2.close();
    }
}
