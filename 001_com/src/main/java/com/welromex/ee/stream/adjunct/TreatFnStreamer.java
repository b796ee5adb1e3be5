package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.CardinalityCheckingFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * An adjunct that applies a cardinality check to the streamed items, for streamed template rules.
 */
public class TreatFnStreamer extends TransmissionAdjunct
    implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(
            WatchManager watchManager,
            ItemFeed out,
            XPathContext context) throws XPathException {
        // Items pass through a cardinality-checking feed, which is given the treat expression so
        // it can check against that expression.
        return new CardinalityCheckingFeed(getExpression(), out, context);
    }

}
