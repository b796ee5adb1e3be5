package com.welromex.ee.stream.feed;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FilterIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Class BufferingFilterExpressionFeed handles a filter expression by materializing its input
 * and evaluating the predicate against it as a non-streamed sequence.
 */
public class BufferingFilterExpressionFeed extends ItemFeed {

    // The selected items are buffered until further notice
    private final List<Item> inputValue = new ArrayList<>(4);

    Expression filter;
    XPathContext localContext;

    /**
     * The items are accumulated and filtered all at once at end of input, using ordinary
     * (non-streamed) machinery.
     *
     * @param expr    the FilterExpression represented by this feed
     * @param result  the next ItemFeed in the pipeline
     * @param context the context at the point the feed is created
     */

    public BufferingFilterExpressionFeed(Expression expr, ItemFeed result, XPathContext context) {
        super(expr, result, context);
        // Only the predicate is kept; the base of the filter is supplied by the buffered items.
        filter = ((FilterExpression)expr).getActionExpression();
        localContext = context;
    }

    @Override
    public void append(Item item) throws XPathException {
        inputValue.add(item);
    }

    @Override
    public void close() throws XPathException {
        Sequence extent = SequenceExtent.makeSequenceExtent(inputValue);
        XPathContext c2 = localContext.newMinorContext();
        // Focusing on the whole extent lets positional predicates such as [last()] see the full
        // size.
        FocusIterator iter = c2.trackFocus(extent.iterate());
        SequenceIterator filterIter = new FilterIterator(iter, filter, c2);
        Outputter out = getNextOutputter();
        processItems(filterIter, out);
        out.close();
    }

}
