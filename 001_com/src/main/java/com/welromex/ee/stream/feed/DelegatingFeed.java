package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ProxyOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that hands everything it receives to an Outputter, typically a filter placed in front of
 * the next feed (for example the outputter that implements xsl:where-populated). Items are
 * appended to the outputter; the content of a selected node is sent to it as events.
 */
public class DelegatingFeed extends ItemFeed {

    /**
     * Create a DelegatingFeed
     *
     * @param delegate the outputter to which all events are passed
     * @param context  the dynamic context
     */
    public DelegatingFeed(Outputter delegate, XPathContext context) {
        super(delegate, context, true);
    }

    /**
     * The terminator is passed to the first feed found behind the chain of filters
     */
    @Override
    public void open(Terminator terminator) throws XPathException {
        setTerminator(terminator);
        Outputter next = getNextOutputter();
        // Skip the outputters that only filter, stopping at the first ItemFeed or at an outputter
        // that is not a proxy.
        while (next instanceof ProxyOutputter && !(next instanceof ItemFeed)) {
            next = ((ProxyOutputter) next).getNextOutputter();
        }
        // If the chain ends in a plain outputter, the terminator stays with this feed alone.
        if (next instanceof ItemFeed) {
            ((ItemFeed) next).open(terminator);
        }
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (hasFailed()) {
            return null;
        }
        // Every selected node shares the delegate, so the forwarder keeps each node's open and
        // close from reaching it.
        return new DecomposingFeed.ContentForwarder(getNextOutputter());
    }

    @Override
    public void append(Item item) throws XPathException {
        if (!hasFailed()) {
            getNextOutputter().append(item);
        }
    }
}
