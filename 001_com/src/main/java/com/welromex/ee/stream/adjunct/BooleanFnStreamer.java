package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * This class supports streaming of boolean functions by feeding the event stream of the
 * subexpression into a {@link BooleanFnFeed}.
 */

public class BooleanFnStreamer extends InspectionAdjunct implements FeedMaker {

    /**
     * Make a feed that computes the boolean result from the streamed input.
     *
     * @param watchManager the registry for nested watches
     * @param out          the next PushReceiver in the push pipeline.
     * @param context      the dynamic context
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Always the positive form, so the feed answers true for any non-empty input.
        return new BooleanFnFeed.Positive(watchManager, getExpression(), out, context);
    }

}
