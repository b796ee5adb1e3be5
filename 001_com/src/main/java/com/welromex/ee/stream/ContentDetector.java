package com.welromex.ee.stream;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * A filter placed in front of the watch manager that tells it, at the start of each element,
 * whether the element has any children. The start tag is held back until the next event arrives:
 * if that is the end tag, the element is empty; otherwise the start tag is passed on with the
 * property {@link #HAS_CHILDREN} set.
 */
public class ContentDetector extends ProxyReceiver {

    /**
     * Property bit on startElement: the element has at least one child node
     */
    public static final int HAS_CHILDREN = 262144;

    /**
     * pending is true from a start tag until the next event decides whether that element has
     * children.
     */
    private boolean pending = false;
    private NodeName elemName;
    private SchemaType type;
    private AttributeMap attributes;
    private NamespaceMap namespaces;
    private Location location;
    private int properties;

    public ContentDetector(Receiver next) {
        super(next);
    }

    /**
     * Pass on the held start tag, if any
     *
     * @param hasChildren true if the element has children
     */
    private void flush(boolean hasChildren) throws XPathException {
        if (pending) {
            pending = false;
            // The bit is set or cleared explicitly, so any value of it arriving in properties is
            // overridden.
            int props = hasChildren ? (properties | HAS_CHILDREN) : (properties & ~HAS_CHILDREN);
            super.startElement(elemName, type, attributes, namespaces, location, props);
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // A new start tag is a child of any held element, so that one is passed on as having
        // children.
        flush(true);
        this.elemName = elemName;
        this.type = type;
        this.attributes = attributes;
        this.namespaces = namespaces;
        // The held location is used after this call returns, so a saved copy of it is kept.
        this.location = location.saveLocation();
        this.properties = properties;
        pending = true;
    }

    @Override
    public void endElement() throws XPathException {
        // An end tag that directly follows the held start tag means the element is empty.
        flush(false);
        super.endElement();
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        // Zero-length text is dropped. It neither counts as a child nor is passed on.
        if (chars.length() > 0) {
            flush(true);
            super.characters(chars, location, properties);
        }
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        flush(true);
        super.processingInstruction(name, data, location, properties);
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        flush(true);
        super.comment(content, location, properties);
    }

    @Override
    public void endDocument() throws XPathException {
        // A start tag still held at end of document is passed on as childless before the end of
        // the document.
        flush(false);
        super.endDocument();
    }
}
