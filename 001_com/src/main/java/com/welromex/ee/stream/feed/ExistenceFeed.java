package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A feed for functions that only need to know that items exist, such as exists(), empty() and
 * count(): the content of a selected node is never needed, so every selected node and every item
 * simply triggers the {@link #action()} of the subclass.
 */
public abstract class ExistenceFeed extends ItemFeed {

    public ExistenceFeed(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }

    /**
     * Called once for each item selected
     *
     * @throws XPathException if a dynamic error occurs
     */
    public abstract void action() throws XPathException;

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (!hasFailed()) {
            action();
        }
        // Always null: the content of the node is never read, so one node triggers one action
        // however large it is.
        return null;
    }

    @Override
    public void append(Item item) throws XPathException {
        // No action runs once the feed has failed.
        if (!hasFailed()) {
            action();
        }
    }
}
