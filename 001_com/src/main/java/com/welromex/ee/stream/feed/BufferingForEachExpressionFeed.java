package com.welromex.ee.stream.feed;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

/**
 * Class BufferingForEachExpressionFeed handles a for-each by materializing its input
 * and evaluating the action against each item as a non-streamed sequence.
 */
public class BufferingForEachExpressionFeed extends ItemFeed {

    // The selected items are buffered until further notice
    private final List<Item> inputValue = new ArrayList<>(4);

    Expression action;
    XPathContext localContext;

    /**
     * The items are accumulated and processed all at once at end of input, using ordinary
     * (non-streamed) machinery.
     *
     * @param expr    the ForEach instruction represented by this feed
     * @param result  the next ItemFeed in the pipeline
     * @param context the context at the point the feed is created
     */

    public BufferingForEachExpressionFeed(ForEach expr, ItemFeed result, XPathContext context) {
        super(expr, result, context);
        action = expr.getActionExpression();
        localContext = context;
    }

    @Override
    public void append(Item item) throws XPathException {
        inputValue.add(item);
    }

    @Override
    public void close() throws XPathException {
        XPathContext c2 = localContext.newMinorContext();
        c2.trackFocus(new ListIterator.Of<>(inputValue));

        // The action is evaluated once per buffered item with that item as context, and the
        // results are joined in order.
        SequenceIterator mappingIter = new ContextMappingIterator(c1 -> action.iterate(c1), c2);

        Outputter out = getNextOutputter();
        processItems(mappingIter, out);
        out.close();
    }
}
