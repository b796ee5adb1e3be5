// Stand-in for the engine's receiver that runs a transformation on the events it receives.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.type.SchemaType;

/**
 * Every callback here, open and close included, throws UnsupportedOperationException naming the
 * member, and the pipeline configuration is null. Saxon's version instead feeds these events to
 * the controller's transformation.
 */
public class TransformerReceiver extends SequenceReceiver {

    private final XsltController controller;
    private Receiver destination;

    public TransformerReceiver(XsltController controller) {
        super(null);
        this.controller = controller;
    }

    public void setDestination(Receiver destination) {
        this.destination = destination;
    }

    private static UnsupportedOperationException unsupported(String member) {
        return new UnsupportedOperationException("TransformerReceiver." + member);
    }

    @Override
    public void open() { throw unsupported("open"); }

    @Override
    public void startDocument(int properties) { throw unsupported("startDocument"); }

    @Override
    public void endDocument() { throw unsupported("endDocument"); }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) { throw unsupported("setUnparsedEntity"); }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) { throw unsupported("startElement"); }

    @Override
    public void endElement() { throw unsupported("endElement"); }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) { throw unsupported("characters"); }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) { throw unsupported("processingInstruction"); }

    @Override
    public void comment(UnicodeString content, Location location, int properties) { throw unsupported("comment"); }

    @Override
    public void close() { throw unsupported("close"); }
}
