package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * This class is identical to {@link NoOpenFeed} but it elides the behaviour of the
 * close event as well: it prevents the {@link #open(Terminator)} and {@link #close()}
 * events from passing through, but allows other methods to pass through.
 */

public class NoOpenOrCloseFeed extends ItemFeed {

    /**
     * Create an ItemFeed with no event location information
     *
     * @param parentFeed the parent feed, to which this feed delegates
     * @param context    the dynamic context
     */

    public NoOpenOrCloseFeed(ItemFeed parentFeed, XPathContext context) {
        super(parentFeed, context);
    }

    /**
     * The terminator is neither stored nor forwarded, so the next feed has to be opened some other
     * way.
     */
    @Override
    public void open(Terminator terminator) {
        // deliberately not passed on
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
