/*
 * Implements items-before in a stream. The predicate from the second argument is evaluated once
 * when the filter is built and is then called on each item in turn. Items get MATCHES until the
 * predicate first returns true. That item returns DONE, and so does any later call, without
 * invoking the function again. For items 1 to 5 with a predicate true at 3, items 1 and 2 get
 * MATCHES.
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
 * Streamer for items-before(sequence) function
 */
public class ItemsBeforeStreamer extends FilterFnStreamer {
    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out)
            throws XPathException {
        SystemFunctionCall sfc = (SystemFunctionCall) getExpression();
        Expression pred = sfc.getArg(1);
        final FunctionItem function = (FunctionItem) pred.evaluateItem(context);
        return new FilteringFeed.Filter() {
            /**
             * Has the function matched
             */
            boolean found = false;

            @Override
            public FilteringFeed.FilterResult matches(Item item, int position) throws XPathException {
                if (found) {
                    return FilteringFeed.FilterResult.DONE;
                }
                final boolean match =
                        ((BooleanValue) function.call(context, new Sequence[]{item}).head())
                                .getBooleanValue();
                if (match) {
                    found = true;
                    // The matching item is excluded, and DONE indicates that no further item can
                    // qualify.
                    return FilteringFeed.FilterResult.DONE;
                } else {
                    return FilteringFeed.FilterResult.MATCHES;
                }
            }
        };
    }

}
