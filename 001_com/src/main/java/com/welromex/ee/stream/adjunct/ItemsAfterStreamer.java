/*
 * Implements items-after in a stream. The predicate function from the second argument is evaluated
 * once when the filter is built. The filter calls it on each item until it first returns true.
 * That item and all earlier ones get SKIP, and every later item gets MATCHES without calling the
 * function again. For items 1 to 5 with a predicate true at 3, only 4 and 5 get MATCHES.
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
 * Streamer for items-after(sequence) function
 */
public class ItemsAfterStreamer extends FilterFnStreamer {

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out)
    throws XPathException {
        SystemFunctionCall sfc = (SystemFunctionCall)getExpression();
        Expression pred = sfc.getArg(1);
        final FunctionItem function = (FunctionItem)pred.evaluateItem(context);
        return new FilteringFeed.Filter(){
            /**
             * Has the function accepted an item?
             */
            boolean started = false;

            @Override
            public FilteringFeed.FilterResult matches(Item item, int position) throws XPathException {
                if (started) {
                    return FilteringFeed.FilterResult.MATCHES;
                }
                // The head of the function result is cast to BooleanValue, so the predicate must
                // return a boolean.
                final boolean match =
                        ((BooleanValue)function.call(context, new Sequence[]{item}).head())
                        .getBooleanValue();
                if (match) {
                    started = true;
                }
                // The item that first satisfies the predicate is itself excluded.
                return FilteringFeed.FilterResult.SKIP;
            }
        };
    }




}
