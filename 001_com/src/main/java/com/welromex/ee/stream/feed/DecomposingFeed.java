package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * The last feed of a pipeline: it writes the items it receives to an Outputter, which is not itself
 * an ItemFeed. A streamed node selected as a whole is written as the sequence of events making up
 * its content, as they arrive, so the node is copied to the output without being built in memory.
 */
public class DecomposingFeed extends ItemFeed {

    /**
     * Create a DecomposingFeed
     *
     * @param result  the outputter to which the items are written
     * @param context the dynamic context
     */
    public DecomposingFeed(Outputter result, XPathContext context) {
        // The outputter is the end of the pipeline: no further feed follows this one.
        super(result, context, true);
    }

    /**
     * The outputter is not an ItemFeed, so the terminator is kept here and not passed on. The
     * outputter belongs to whoever supplied it, who opens it before the stream is read.
     */
    @Override
    public void open(Terminator terminator) throws XPathException {
        setTerminator(terminator);
    }

    /**
     * The outputter is left open: it belongs to whoever supplied it, who closes it once the stream
     * has been read.
     */
    @Override
    public void close() {
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // After a failure the node is not wanted. Null means no receiver is given for its content
        // events.
        if (hasFailed()) {
            return null;
        }
        // A new forwarder for each node passes the node's events through to the outputter but not
        // the open and close around them.
        return new ContentForwarder(getNextOutputter());
    }

    @Override
    public void append(Item item) throws XPathException {
        // Items arriving after a failure are dropped.
        if (!hasFailed()) {
            getNextOutputter().append(item);
        }
    }

    /**
     * The receiver for the events of a selected node: the events go to the outputter, but opening
     * and closing the receiver leaves the outputter alone, since it outlives the node.
     */
    static class ContentForwarder extends ProxyReceiver {

        ContentForwarder(Outputter out) {
            super(out);
        }

        /**
         * Not passed on: the outputter is already open and has to stay open for the items and
         * nodes that follow.
         */
        @Override
        public void open() {
        }

        @Override
        public void close() {
        }
    }
}
