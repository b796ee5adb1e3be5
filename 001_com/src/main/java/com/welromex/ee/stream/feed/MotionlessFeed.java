package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A MotionlessFeed evaluates its expression each time it receives an item,
 * and passes the results on to the next feed.
 */

public class MotionlessFeed extends ItemFeed {

    private final Expression expression;
    /**
     * Records whether startSelectedParentNode passed a node on. endSelectedParentNode is forwarded
     * only then, which keeps starts and ends paired downstream.
     */
    private boolean selected;

    public MotionlessFeed(Expression expression, ItemFeed result, XPathContext context) {
        super(expression, result, context);
        this.expression = expression;
    }


    /**
     * Begin the processing of a subtree of this feed's input. The expression is evaluated; items
     * preceding the first streamed parent node in its result are appended to the next feed, and
     * that node, if any, is passed on as a selected node.
     *
     * @param node       the node to which the ItemFeed responds.
     * @param locationId A representation of the location of the expression in the Expression Tree
     * @return either null, or a Receiver to be used for receiving the content of the selected node.
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The node argument is not used; the expression is evaluated in the feed's context.
        // Iteration stops at the first streamed parent node. Example: for a result (1, 2, N, 3), 1
        // and 2 are appended, N is started, and 3 is never read.
        SequenceIterator iter = expression.iterate(getContext());
        Item item;
        while ((item = iter.next()) != null) {
            if (item instanceof FleetingParentNode) {
                selected = true;
                return getResultFeed().startSelectedParentNode((FleetingParentNode) item, locationId);
            } else {
                getResultFeed().append(item);
            }
        }
        return null;
    }


    /**
     * Receive an item: the expression is evaluated and its result is sent to the next feed.
     *
     * @param item the item to be appended to the sequence
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public void append(Item item) throws XPathException {
        // The item argument is not used. Errors raised while appending the results are routed
        // through processItems.
        SequenceIterator iter = expression.iterate(getContext());
        processItems(iter, getNextOutputter());
    }

    /**
     * End a subtree of this feed's input. This is passed on only if a node was passed on
     * by the matching startSelectedParentNode call.
     *
     * @param locationId the location of the result expression in the Expression Tree.
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (selected) {
            getResultFeed().endSelectedParentNode(locationId);
            selected = false;
        }
    }

}
