/*
 * Streams a simple-node constructor. The adjunct serves as its own feed maker for operand 0,
 * producing a SimpleNodeConstructorFeed that writes to the given output; other operands get
 * default feed makers.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SimpleNodeConstructorFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct for instructions that construct a simple node
 */
public class SimpleNodeConstructorAdjunct extends StreamingAdjunct implements FeedMaker {

    public SimpleNodeConstructorAdjunct() {
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Each call creates a fresh feed, and the watch manager is not used.
        return new SimpleNodeConstructorFeed(getExpression(), out, context);
    }

}
