/*
 * Adapts a lambda to the FeedMaker interface: the constructor stores a Lambda, and makeItemFeed
 * passes its watch manager, next feed and context to it unchanged and returns whatever item feed
 * the lambda builds.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class FeedMakerDelegate implements FeedMaker {
    private Lambda delegate;

    @FunctionalInterface
    public interface Lambda {
        ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed nextFeed, XPathContext context) throws XPathException;
    }

    public FeedMakerDelegate(Lambda delegate) {
        this.delegate = delegate;
    }

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed nextFeed,
                                 XPathContext context) throws XPathException {
        return delegate.makeItemFeed(watchManager, nextFeed, context);
    }
}
