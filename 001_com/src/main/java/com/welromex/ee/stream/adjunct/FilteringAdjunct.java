package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct for any expression implemented in terms of filtering the input,
 * where the nature of the filter is determined by overriding the abstract {@link #makeFilter} method
 */
public abstract class FilteringAdjunct extends TransmissionAdjunct implements FeedMaker {


    /**
     * Create the filter which is implicit in the class selected
     * @param context dynamic evaluation context
     * @param out where the filtered output is sent
     * @return the Filter
     */

    public abstract FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException;


    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {

        // The filter is built for each new feed, so any state it holds belongs to that one
        // evaluation.
        FilteringFeed.Filter filter = makeFilter(context, out);
        return new FilteringFeed(watchManager, out, context, filter);
    }


}
