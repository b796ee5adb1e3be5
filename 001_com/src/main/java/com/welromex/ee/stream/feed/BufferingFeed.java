package com.welromex.ee.stream.feed;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.value.SequenceExtent;

/**
 * ItemFeed that buffers all the items it receives and, when the input is closed, makes them available
 * on the stack frame and evaluates the (non-streaming) expression against them.
 *
 * A warning is reported when more than one item has to be buffered, since execution is then not fully streamed.
 */

public class BufferingFeed extends ItemFeed {

    // The selected items are buffered until further notice
    private List<Item> inputValue = new ArrayList<>(4);

    /**
     * Create an ItemFeed that consumes items of any kind and buffers them until the input is closed.
     *
     * @param expr     the expression represented by this feed
     * @param result   the feed to which the results are to be sent
     * @param context  the XPath dynamic context
     */

    public BufferingFeed(Expression expr, ItemFeed result, XPathContext context) {
        super(expr, result, context);
    }

    @Override
    public void append(Item item) throws XPathException {
        inputValue.add(item);
        // The warning fires only once, when the second item arrives; a single item counts as
        // streamed.
        if (inputValue.size() == 2) {
            XPathContext c = getContext();
            c.getController().getErrorReporter().report(
                    new XmlProcessingIncident("Execution of " + getExpression().toShortString() + " is not fully streamed",
                                              "SXST0067", getExpression().getLocation()).asWarning());
        }
    }

    @Override
    public void close() throws XPathException {
        ((XPathContextMinor)getContext()).makeStackFrameMutable();
        getContext().getStackFrame().pushDynamicValue(SequenceExtent.makeSequenceExtent(inputValue));
        // The buffer is replaced rather than cleared, because the pushed extent may still refer to
        // the old list.
        inputValue = new ArrayList<>(4);
        SequenceIterator iter = getExpression().iterate(getContext());
        Outputter out = getNextOutputter();
        try {
            // Checked errors thrown inside the append callback arrive wrapped and are unwrapped
            // here.
            SequenceTool.supply(iter, out::append);
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }
        out.close();
    }
}
