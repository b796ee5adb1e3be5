package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;

import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.OutputterEvent;
import net.sf.saxon.event.OutputterEventBuffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * An ItemFeed that does not pass its events on, but records them in an event buffer so that they
 * can be replayed later, in a chosen order, to the real destination. It is used where several
 * branches of an instruction write output while the streamed input is read (the branches of
 * xsl:fork, the groups of a for-each-group evaluated in parallel), and where output is held back
 * until it is known to be wanted (xsl:on-non-empty).
 * <p>
 * The next outputter is the eventual destination; it is neither opened nor closed by this feed.
 * Dynamic errors are reported through the owning feed, so that the owner is marked as failed
 * and does not replay the buffer.
 */

public class FeedToEventBuffer extends ItemFeed {

    private final ItemFeed owner;
    /**
     * Each feed has its own buffer; nothing is sent to the next outputter until the owner calls
     * replay.
     */
    private final OutputterEventBuffer buffer = new OutputterEventBuffer();

    /**
     * Create a feed that buffers its events
     *
     * @param next    the outputter to which the buffered events are eventually written
     * @param owner   the feed on whose behalf the events are buffered; dynamic errors are passed to it
     * @param context the dynamic context
     */

    public FeedToEventBuffer(Outputter next, ItemFeed owner, XPathContext context) {
        super(next, context, true);
        this.owner = owner;
    }

    /**
     * Supply the list in which the events are recorded, in place of the buffer's own list.
     * Events recorded so far in the previous list stay there.
     *
     * @param list the list to which events are added
     */

    public void setBuffer(List<OutputterEvent> list) {
        // Several feeds can be given the same list, so their events are interleaved in arrival
        // order.
        buffer.setBuffer(list);
    }

    /**
     * Write all the buffered events, in the order they arrived, to a given outputter. The buffer
     * is left unchanged.
     *
     * @param out the outputter to receive the events
     * @throws XPathException if the outputter reports an error
     */

    public void replay(Outputter out) throws XPathException {
        buffer.replay(out);
    }

    /**
     * Opening records the terminator only: the destination belongs to the owner, which has
     * opened it already.
     */

    @Override
    public void open(Terminator terminator) throws XPathException {
        // The next outputter is not opened here; it belongs to the owner.
        setTerminator(terminator);
    }

    /**
     * Opening the Receiver does nothing, for the same reason.
     */

    @Override
    public void open() throws XPathException {
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        // All events from here down are recorded in arrival order, and none is passed to the next
        // outputter.
        buffer.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        buffer.endDocument();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        buffer.startElement(elemName, type, location, properties);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        buffer.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
        buffer.namespace(prefix, namespaceUri, properties);
    }

    @Override
    public void namespaces(NamespaceMap bindings, int properties) throws XPathException {
        buffer.namespaces(bindings, properties);
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
        buffer.attribute(attName, typeCode, value, location, properties);
    }

    @Override
    public void startContent() throws XPathException {
        buffer.startContent();
    }

    @Override
    public void endElement() throws XPathException {
        buffer.endElement();
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        buffer.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        buffer.processingInstruction(name, data, location, properties);
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        buffer.comment(content, location, properties);
    }

    @Override
    public void append(Item item) throws XPathException {
        // Items are recorded in sequence with the other events, so replay keeps their relative
        // order.
        buffer.append(item);
    }

    /**
     * Closing does nothing: the buffered events are replayed, and the destination closed, by
     * the owner.
     */

    @Override
    public void close() throws XPathException {
    }

    /**
     * A dynamic error marks this feed as failed and is then handled by the owning feed.
     */

    @Override
    public void dynamicError(XPathException error) throws XPathException {
        // The feed is marked as failed before the owner is told, so it is already failed if the
        // owner rethrows the error.
        setHasFailed();
        owner.dynamicError(error);
    }
}
