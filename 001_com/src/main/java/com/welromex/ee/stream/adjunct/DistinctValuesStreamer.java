package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Streaming distinct-values(): the first occurrence of each value is passed through, in input
 * order.
 */
public class DistinctValuesStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Get the streaming feed maker for a given arg
     *
     * @param arg The argument number, numbering the context item as argument zero
     */
    @Override
    public FeedMaker getFeedMaker(int arg) {
        // Only argument 0, the input sequence, is handled by this feed.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    /**
     * Make an item feed for this expression
     * @param watchManager Controls the parallel execution of streaming inner loops
     * @param out              the output receiver
     * @param context          the dynamic evaluation context for the function
     * @return the input receiver
     * @throws XPathException if processing fails
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        return new DistinctValuesFeed(getExpression(), out, context);
    }

    /**
     * ItemFeed that implements the distinct-values() function
     */

    private static class DistinctValuesFeed extends ItemFeed {

        private StringCollator collator;
        private HashSet<AtomicMatchKey> lookup;
        /**
         * Captured at construction and used when building match keys for date/time values.
         */
        private final int implicitTimezone;

        DistinctValuesFeed(Expression expr, ItemFeed result, XPathContext context) {
            super(expr, result, context);
            implicitTimezone = context.getImplicitTimezone();
            SystemFunctionCall call = (SystemFunctionCall) expr;
            SystemFunction fn = call.getTargetFunction();
            // The collator is taken from the bound function when available; otherwise it is
            // resolved in open() from the last argument.
            if (fn instanceof DistinctValues) {
                collator = ((DistinctValues) fn).getStringCollator();
            }
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            // A fresh set on each open, so each evaluation starts empty. The set grows with the
            // number of distinct values seen.
            lookup = new HashSet<>(40);
            if (collator == null) {
                SystemFunctionCall call = (SystemFunctionCall)getExpression();
                Expression collationArg = call.getArg(call.getArity() - 1);
                String collationName = collationArg.evaluateAsString(getContext()).toString();
                collator = getContext().getConfiguration().getCollation(collationName);
                // An unresolvable collation name raises FOCH0002.
                if (collator == null) {
                    dynamicError(new XPathException("Unknown collation " + collationName, "FOCH0002"));
                }
            }
            getResultFeed().open(terminator);
        }

        @Override
        public void append(Item item) throws XPathException  {
            if (!hasFailed()) {
                AtomicValue next = (AtomicValue) item;
                // All NaN values share one key, so they count as a single distinct value even
                // though NaN is not equal to itself.
                AtomicMatchKey key = next.isNaN() ? DistinctValues.NaN_MATCH_KEY :
                        next.getXPathMatchKey(collator, implicitTimezone);
                // add returns false for a key already seen, so only the first occurrence is
                // output.
                if (lookup.add(key)) {
                    getNextOutputter().append(item);
                }
            }
        }
    }
}
