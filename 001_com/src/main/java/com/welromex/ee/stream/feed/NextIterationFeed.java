package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.NextIteration;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Handler for the {@link NextIteration} element
 */

public class NextIterationFeed extends ItemFeed {

    /**
     * Index into the NextIteration parameters of the one whose value arrives as streamed items.
     */
    private final int streamedArgument;
    /**
     * Collects the streamed parameter's items until close.
     */
    private final List<Item> inputValue = new ArrayList<>(4);
    Sequence[] newValues;

    public NextIterationFeed(Expression inst, ItemFeed result, XPathContext context, int arg) throws XPathException {
        super(inst, result, context);
        WithParam[] actualParams = ((NextIteration) getExpression()).getParameters();
        // One slot per parameter. The streamed parameter's slot is never filled; its value comes
        // from inputValue.
        newValues = SequenceTool.makeSequenceArray(actualParams.length);
        streamedArgument = arg;
    }

    /**
     * Setup at evaluation start: evaluates the parameters other than the streamed one
     */
    @Override
    public void open(Terminator terminator) throws XPathException {
        getResultFeed().open(terminator);
        WithParam[] actualParams = ((NextIteration) getExpression()).getParameters();
        XPathContext context = getContext();
        // With at most one parameter, no non-streamed parameter is evaluated here.
        if (actualParams.length > 1) {
            for (int i = 0; i < actualParams.length; i++) {
                if (i != streamedArgument) {
                    WithParam wp = actualParams[i];
                    // The other parameters are evaluated at open, before close changes any local
                    // variables, so they see the current iteration's values.
                    newValues[i] = wp.getSelectValue(context);
                }
            }
        }
    }

    /**
     * Receive an item of the streamed parameter's value
     *
     * @param item the item to be appended to the sequence
     */

    @Override
    public void append(Item item) throws XPathException {
        inputValue.add(item);
    }

    /**
     * Signal the end of the output: the local variables are set to the new parameter values.
     */

    @Override
    public void close() throws XPathException {
        WithParam[] actualParams = ((NextIteration) getExpression()).getParameters();
        WithParam wp = actualParams[streamedArgument];
        XPathContext context = getContext();
        // The collected items become the streamed parameter's new value. With no items it is an
        // empty sequence.
        context.setLocalVariable(wp.getSlotNumber(), SequenceExtent.makeSequenceExtent(inputValue));
        // Assigned only after every parameter has been evaluated, so no new value is computed from
        // another new one.
        for (int i = 0; i < actualParams.length; i++) {
            if (i != streamedArgument) {
                wp = actualParams[i];
                context.setLocalVariable(wp.getSlotNumber(), newValues[i]);
            }
        }
        // The next outputter is closed only after all variables hold their new values.
        getNextOutputter().close();
    }


}
