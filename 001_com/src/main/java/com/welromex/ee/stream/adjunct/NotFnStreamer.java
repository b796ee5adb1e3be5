/*
 * Streams the not() function by giving each evaluation a new negating BooleanFnFeed, built from
 * the watch manager, the expression, the output feed and the context.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 *  A NotFnStreamer provides streaming support for the not() function.
 */

public class NotFnStreamer extends InspectionAdjunct implements FeedMaker {

    public NotFnStreamer() {
    }


    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new BooleanFnFeed.Negative(watchManager, getExpression(), out, context);
    }

}
