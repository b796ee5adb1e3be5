package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A FeedMaker is a factory for the {@link ItemFeed} that evaluates an expression in push mode: the
 * feed receives the items (and streamed nodes) delivered by the operand of the expression, and
 * writes the result of the expression to the next feed.
 */
public interface FeedMaker {

    /**
     * Make an item feed
     *
     * @param watchManager the watch manager for the streamed document
     * @param nextFeed     the feed to which the new feed writes its results
     * @param context      the dynamic context
     * @return the new feed, not yet opened
     * @throws XPathException if the feed cannot be made
     */
    ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed nextFeed, XPathContext context) throws XPathException;
}
