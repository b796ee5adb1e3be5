/*
 * Base for feeds that take only atomic items: every node-event Receiver method is overridden to
 * call notAllowed, which throws, leaving append as the one working input route for subclasses.
 */
package com.welromex.ee.stream.feed;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * This class is an abstract superclass for Feeds that accept only atomic items as input. Their
 * implementation of the node-related Receiver methods simply throws an exception.
 */

public abstract class AtomicItemFeed extends ItemFeed {

    /**
     * Create a feed that processes atomic values
     *
     * @param result  where to send the results
     * @param context  Saxon dynamic context
     */
    public AtomicItemFeed(ItemFeed result, XPathContext context) {
        // Builds the feed without an associated expression.
        super(result, context);
    }

    /**
     * Also records the expression, which subclasses can later read through getExpression.
     */
    public AtomicItemFeed(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }

    /**
     * Throws an unchecked IllegalStateException rather than an XPathException, so a node event
     * surfaces as a programming error with no XPath error code; getClass() gives the concrete
     * subclass name in the message.
     */
    private void notAllowed() {
        throw new IllegalStateException("Nodes cannot be passed to an instance of " + getClass().getName());
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        notAllowed();
    }

    @Override
    public void endDocument() throws XPathException {
        notAllowed();
    }

    /**
     * Unparsed-entity notifications belong to document input, so they are rejected like the node
     * events.
     */
    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        notAllowed();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        notAllowed();
    }

    @Override
    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
        notAllowed();
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties)
            throws XPathException {
        notAllowed();
    }

    @Override
    public void startContent() throws XPathException {
        notAllowed();
    }

    @Override
    public void endElement() throws XPathException {
        notAllowed();
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties)
            throws XPathException {
        notAllowed();
    }

    @Override
    public void processingInstruction(String target, UnicodeString data, Location location, int properties)
            throws XPathException {
        notAllowed();
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties)
            throws XPathException {
        notAllowed();
    }

    /**
     * Both startElement overloads are rejected, so element content cannot enter by either form.
     */
    @Override
    public void startElement(NodeName name, SchemaType typeCode, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        notAllowed();
    }
}
