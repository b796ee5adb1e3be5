/*
 * Streams the accumulator-after() function by inspecting the context node and evaluating the
 * function only once that node has been fully read. The feed ignores items passed to it through
 * append. At endSelectedParentNode it evaluates the expression in its context and passes every
 * resulting item on to the result feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Implementation of the accumulator-after() function in streaming mode
 */

public class AccumulatorAfterStreamer extends InspectionAdjunct implements FeedMaker {


    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The inspected operand is a new ContextItemExpression, so the inspection watch is set up
        // on the context node itself.
        return getInspectionWatchMaker(getExpression(), new ContextItemExpression(), forGrouping);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            @Override
            public void append(Item item) throws XPathException {}

            @Override
            public void endSelectedParentNode(Location locationId) throws XPathException {
                processItems(getExpression().iterate(getContext()), getResultFeed());
            }
        };
    }
}
