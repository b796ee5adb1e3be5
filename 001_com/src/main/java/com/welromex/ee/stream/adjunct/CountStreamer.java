/*
 * Counts the items of a streamed sequence: an ExistenceFeed calls action for each item, which
 * increments a counter, and close emits the total as a single integer.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ExistenceFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

public class CountStreamer extends InspectionAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        return new ExistenceFeed(getExpression(), out, context) {
            long count = 0;
            @Override
            public void action() {
                count++;
            }
            @Override
            public void close() throws XPathException {
                getNextOutputter().append(Int64Value.makeIntegerValue(count));
                // Resets the counter so a reused feed starts again from zero; with no items the
                // output is the integer 0.
                count = 0;
                getNextOutputter().close();
            }
        };
    }

}
