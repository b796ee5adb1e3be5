/*
 * Builds a CopyOfFeed for a copy-of instruction, set up from the instruction's copy-namespaces,
 * copy-accumulators and validation settings. makeItemFeed simply delegates to makeComposingAction,
 * so both paths produce an identically configured feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.trans.XPathException;

public class CopyOfAdjunct extends ComposingAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeComposingAction(WatchManager watchManager, ItemFeed out, XPathContext context) {
        // A new feed is made for each call; all three settings are applied before it is returned.
        CopyOfFeed feed = new CopyOfFeed(watchManager, out, context);
        CopyOf exp = (CopyOf) getExpression();
        feed.setCopyNamespaces(exp.isCopyNamespaces());
        feed.setCopyAccumulators(exp.isCopyAccumulators());
        feed.setValidationOptions(exp.getValidationAction(), exp.getSchemaType());
        return feed;
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        return makeComposingAction(watchManager, out, context);
    }
}
