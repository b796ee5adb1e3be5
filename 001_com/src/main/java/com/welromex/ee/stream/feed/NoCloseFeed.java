package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A NoCloseFeed passes all events to the next feed except close().
 */

public class NoCloseFeed extends ItemFeed {

    /**
     * Create an ItemFeed with no event location information
     *
     * @param parentFeed the parent feed, to which this feed delegates
     * @param context    the dynamic context
     */

    public NoCloseFeed(ItemFeed parentFeed, XPathContext context) {
        super(parentFeed, context);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // Opening is forwarded, but this feed's own terminator is not stored, so getTerminator on
        // it returns null.
        getResultFeed().open(terminator);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Selected nodes and items pass straight through, with no failure check here.
        return getResultFeed().startSelectedParentNode(node, locationId);
    }

    @Override
    public void append(Item item) throws XPathException {
        getNextOutputter().append(item);
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        getResultFeed().endSelectedParentNode(locationId);
    }

    /**
     * The next feed is never closed by this feed; whatever else holds it has to close it.
     */
    @Override
    public void close() {
        // deliberately not passed on
    }


}
