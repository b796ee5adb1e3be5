/*
 * Streams a subsequence call by filtering items on their position. Only operand 0, the input
 * sequence, is filtered here. The start, and the length in the three-argument form, are evaluated
 * once per filter and rounded to form an inclusive range from first to last. The filter skips
 * positions before first, passes those up to last, and reports DONE for any position after that.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

public class SubsequenceStreamer extends FilteringAdjunct implements FeedMaker {


    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        SystemFunctionCall fnc = (SystemFunctionCall)getExpression();
        SystemFunction fn = fnc.getTargetFunction();
        NumericValue startD = (NumericValue) fnc.getArg(1).evaluateItem(context);
        int first = (int) (startD.round(0).longValue());
        int last;
        if (fn.getArity() == 3) {
            NumericValue lenD = (NumericValue)fnc.getArg(2).evaluateItem(context);
            // The length is clamped to the int range and summed in long arithmetic before the
            // result is clamped again. For example, start 3 and length 4 give last 3 + 4 - 1 = 6,
            // while a very large length gives Integer.MAX_VALUE.
            long len = Math.max(Math.min(lenD.round(0).longValue(), Integer.MAX_VALUE), Integer.MIN_VALUE);
            last = (int) Math.max(Math.min((long) first + len - 1, Integer.MAX_VALUE), Integer.MIN_VALUE);
        }else {
            // With no length argument, every position from first onward matches.
            last = Integer.MAX_VALUE;
        }
        return new SubsequenceFilter(first, last);

    }



    public static class SubsequenceFilter implements FilteringFeed.Filter {

        private final int first;
        private final int last;
        public SubsequenceFilter(int first, int last) {
            this.first = first;
            this.last = last;
        }
        @Override
        public FilteringFeed.FilterResult matches(Item item, int position) throws XPathException {
            // The bounds are inclusive. With first 2 and last 4, position 1 is skipped, positions
            // 2 to 4 match, and position 5 gives DONE.
            if (position < first) {
                return FilteringFeed.FilterResult.SKIP;
            } else if (position <= last) {
                return FilteringFeed.FilterResult.MATCHES;
            } else {
                return FilteringFeed.FilterResult.DONE;
            }
        }
    }
}
