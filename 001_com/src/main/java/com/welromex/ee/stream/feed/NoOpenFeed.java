package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A {@code NoOpenFeed} prevents the {@link #open(Terminator)} event from passing through
 * to the next feed, but allows other methods to pass through.
 */

public class NoOpenFeed extends ItemFeed {

    /**
     * Create an ItemFeed with no event location information
     *
     * @param parentFeed the parent feed, to which this feed delegates
     * @param context    the dynamic context
     */

    public NoOpenFeed(ItemFeed parentFeed, XPathContext context) {
        super(parentFeed, context);
    }

    /**
     * The terminator is neither stored nor forwarded, so the next feed has to be opened some other
     * way.
     */
    @Override
    public void open(Terminator terminator) {
        // does nothing, the whole point of this class
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        return getResultFeed().startSelectedParentNode(node, locationId);
    }

    @Override
    public void append(Item item) throws XPathException {
        // Items pass straight through, with no failure check here.
        getNextOutputter().append(item);
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        getResultFeed().endSelectedParentNode(locationId);
    }

    /**
     * Close is forwarded without the failure check or location handling done in ItemFeed.close.
     */
    @Override
    public void close() throws XPathException {
        getNextOutputter().close();
    }


}
