package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.TypedValueFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * The composing action and the item feed both atomize streamed items with a TypedValueFeed, so
 * either route gives the same result.
 */
public class AtomizerAdjunct extends ComposingAdjunct implements FeedMaker {



    @Override
    public ItemFeed makeComposingAction(WatchManager watchManager, ItemFeed out, XPathContext context) {
        return new TypedValueFeed(out, context);
    }

    /**
     * Make an ItemFeed that is capable of streaming the supplied expression. The ItemFeed is responsible for
     * the evaluation of this expression, with the context as supplied.
     *
     * @param watchManager the WatchManager
     * @param out     the place to send the results of the evaluation
     * @param context the dynamic evaluation context
     * @throws net.sf.saxon.trans.XPathException in the event of dynamic errors
     * @return the new ItemFeed
     */

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, /*@NotNull*/ ItemFeed out, XPathContext context) throws XPathException {
        return new TypedValueFeed(out, context);
    }

}
