/*
 * Implements items-from in a stream. The predicate from the second argument is evaluated once when
 * the filter is built. Items get SKIP until the predicate first returns true. From then on, every
 * item, including the one that matched, gets MATCHES. For items 1 to 5 with a predicate true at 3,
 * items 3, 4 and 5 get MATCHES. This filter never returns DONE.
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
 * Streamer for items-from(sequence) function
 */
public class ItemsFromStreamer extends FilterFnStreamer {
    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out)
    throws XPathException {
        SystemFunctionCall sfc = (SystemFunctionCall)getExpression();
        Expression pred = sfc.getArg(1);
        final FunctionItem function = (FunctionItem)pred.evaluateItem(context);
        return new FilteringFeed.Filter(){
            /**
             * Has the function been matched
             */
            boolean started = false;

            @Override
            public FilteringFeed.FilterResult matches(Item item, int position) throws XPathException {
                // The short-circuit means the function is not called again once started is set.
                final boolean match = started ||
                        ((BooleanValue)function.call(context, new Sequence[]{item}).head())
                        .getBooleanValue();
                if (match) {
                    started = true;
                    return FilteringFeed.FilterResult.MATCHES;
                }
                return FilteringFeed.FilterResult.SKIP;
            }
        };
    }


}
