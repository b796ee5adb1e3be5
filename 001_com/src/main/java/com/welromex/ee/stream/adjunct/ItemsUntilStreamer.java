/*
 * Implements items-until in a stream. The predicate from the second argument is evaluated once
 * when the filter is built. Every item up to and including the first one the predicate accepts
 * gets MATCHES, and any later call returns DONE without invoking the function. For items 1 to 5
 * with a predicate true at 3, items 1, 2 and 3 get MATCHES and item 4 gets DONE.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Streamer for items-until(sequence) function 
 */
public class ItemsUntilStreamer extends FilterFnStreamer {
    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out)
    throws XPathException {
        SystemFunctionCall sfc = (SystemFunctionCall)getExpression();
        Expression pred = sfc.getArg(1);
        final FunctionItem function = (FunctionItem)pred.evaluateItem(context);
        return new FilteringFeed.Filter(){
            /**
             * Has the function been matched?
             */
            boolean found = false;

            @Override
            public FilteringFeed.FilterResult matches(Item item, int position) throws XPathException {
                if (found) {
                    return FilteringFeed.FilterResult.DONE;
                }
                final boolean match =
                        ((BooleanValue)function.call(context, new Sequence[]{item}).head())
                        .getBooleanValue();
                if (match) {
                    found = true;
                }
                // The matching item itself is still included; only the items after it end the
                // filter.
                return FilteringFeed.FilterResult.MATCHES;
            }
        };
    }

}
