package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.XPathContext;

/**
 * Adjunct class to handle a subsequence() call of the form subsequence((expr), n)
 * where the first argument is streamable consuming
 */

public class TailExpressionAdjunct extends FilteringAdjunct {


    /**
     * Make a filter, based on the expression that is the subject of this adjunct
     * @param context the XPath context
     * @param out the item feed representing the selected nodes
     * @return a filter to distinguish selected nodes from non-selected ones.
     */
    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) {
        // Positions are compared against start with >=, so every item from position start onwards
        // matches and earlier items are skipped. For example, with start 3, items 1 and 2 are
        // skipped.
        final int start = ((TailExpression) getExpression()).getStart();
        return new FilteringFeed.FilterLambda((item, position) ->
                position >= start ? FilteringFeed.FilterResult.MATCHES : FilteringFeed.FilterResult.SKIP);
    }
}
