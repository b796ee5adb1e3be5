// Stand-in for the engine's outputter that builds complex content (element/document) on a receiver.
package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class ComplexContentOutputter extends Outputter {
    private final Receiver next;
    private String systemId;
    private HostLanguage hostLanguage;

    public ComplexContentOutputter(Receiver next) {
        this.next = next;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setHostLanguage(HostLanguage language) {
        this.hostLanguage = language;
    }

    public void open() throws XPathException {
        next.open();
    }

    public void startDocument(int properties) throws XPathException {
        next.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        next.endDocument();
    }

    /**
     * Throws here, where the library records a pending start tag awaiting attributes and
     * namespaces; append throws too.
     */
    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("ComplexContentOutputter.startElement");
    }

    public void endElement() throws XPathException {
        next.endElement();
    }

    public void append(Item item) throws XPathException {
        throw new UnsupportedOperationException("ComplexContentOutputter.append");
    }

    public void close() throws XPathException {
        next.close();
    }

    public Receiver getReceiver() {
        return next;
    }
}
