/*
 * Turns the streamed input into its string value: both factories wrap the downstream feed in a new
 * StringValueFeed and leave the watch manager out.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.StringValueFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class StringFnStreamer extends ComposingAdjunct {
    @Override
    public ItemFeed makeComposingAction(WatchManager watchManager, ItemFeed out, XPathContext context) {
        return new StringValueFeed(out, context);
    }


    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        return new StringValueFeed(out, context);
    }
}
