package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;

/**
 * A streaming adjunct for the special function fn:remove
 */
public class RemoveStreamer extends FilteringAdjunct implements FeedMaker {

    public RemoveStreamer() {
    }

    /**
     * Create the filter, evaluating the position argument of the function call
     *
     * @param context    The dynamic context of the transformation, as always
     * @param out destination for the result
     * @return the filter
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs
     */

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        SystemFunctionCall fnc = (SystemFunctionCall)getExpression();
        // Argument 1 is the removal position, evaluated once per filter creation, before any
        // streamed items are tested.
        IntegerValue startD = (IntegerValue) fnc.getArg(1).evaluateItem(context);
        // The cast narrows a long to int. A position above Integer.MAX_VALUE wraps, so it may
        // match a different position or none at all.
        return new RemoveFilter((int) startD.longValue());
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only argument 0, the sequence being filtered, is streamed through this filter; other
        // arguments use the default feed maker.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    /**
     * Filter to remove the item at a given position
     */

    private static class RemoveFilter implements FilteringFeed.Filter {

        private final int removeIndex;

        public RemoveFilter(int removeIndex) {
            this.removeIndex = removeIndex;
        }

        /**
         * Test whether an item is retained: every item is kept except the one at the removal position.
         *
         * @param item The current item.
         * @param position the position of the item
         * @return the test result
         */
        @Override
        public FilteringFeed.FilterResult matches(Item item, int position) {
            // Positions are compared directly with the requested index. If the index is zero,
            // negative or past the end, nothing matches, so every item is kept.
            return (position != removeIndex ? FilteringFeed.FilterResult.MATCHES : FilteringFeed.FilterResult.SKIP);
        }
    }

}
