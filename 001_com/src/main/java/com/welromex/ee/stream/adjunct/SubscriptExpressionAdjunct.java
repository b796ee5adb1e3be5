/*
 * Streams a subscript expression as a positional filter on operand 0, the sequence being indexed.
 * Other operands fall back to the default feed maker. The subscript is evaluated each time a
 * filter is made and is passed as both the first and the last position.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.SubscriptExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

public class SubscriptExpressionAdjunct extends FilteringAdjunct implements FeedMaker {


    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        SubscriptExpression fnc = (SubscriptExpression)getExpression();
        NumericValue startD = (NumericValue)fnc.getSubscriptExpression().evaluateItem(context);
        // A subscript that is not a whole number becomes -1. With first = last = -1, any position
        // above -1 is past last, so the filter reports DONE straight away. For example, 2.5 gives
        // -1 and 3.0 gives 3.
        int subscript =  startD.isWholeNumber() ? (int)(startD.round(0).longValue()) : -1;
        return new SubsequenceStreamer.SubsequenceFilter(subscript, subscript);
    }

}
