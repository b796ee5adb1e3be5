package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;

/**
 * This feed wraps a Callable. The consuming argument receives the (at most one) streamed item,
 * the other arguments are evaluated lazily, and the Callable is invoked to compute the output.
 */
public class CallableFeed extends ItemFeed {

    Callable function;
    Expression[] arguments;
    boolean done = false;

    public CallableFeed(Callable function, ItemFeed result, XPathContext context, Expression[] arguments) {
        super(result, context);
        this.function = function;
        this.arguments = arguments;
    }

    /**
     * Receive notification of an item in the input to this Feed.
     *
     * @param item the item supplied as input
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */
    @Override
    public void append(Item item) throws XPathException {
        if (!hasFailed()) {
            // A second item is an XPTY0004 error, named after the function when it has a name.
            if (done) {
                String msg = "A sequence of more than one item must not be supplied as the streaming argument";
                if (function instanceof FunctionItem) {
                    StructuredQName fName = ((FunctionItem)function).getFunctionName();
                    if (fName != null) {
                        msg += " of function " + fName.getDisplayName();
                    }
                }
                Location loc = getExpression() == null ? Loc.NONE : getExpression().getLocation();
                throw new XPathException(msg, "XPTY0004", loc);
            }
            // done is set only after a successful call, so one that throws inside doCall leaves it
            // false.
            doCall(item);
            done = true;
        }
    }

    @Override
    public void close() throws XPathException {
        if (!hasFailed()) {
            // With no input item, the function is still called once with an empty sequence as the
            // consuming argument.
            if (!done) {
                doCall(null);
            }
            super.close();
        }
    }

    private void doCall(Item item) throws XPathException {
        Sequence[] args = SequenceTool.makeSequenceArray(arguments.length);
        int i = 0;
        for (Expression exp : arguments) {
            if (Streamability.getSweep(exp) == Sweep.CONSUMING) {
                // Every consuming argument gets the same streamed item; other arguments are
                // evaluated lazily in the current context.
                args[i++] = item == null ? EmptySequence.getInstance() : item;
            } else {
                args[i++] = new LazySequence(exp.iterate(getContext()));
            }
        }
        Sequence result;
        try {
            result = function.call(getContext(), args);
        } catch (XPathException e) {
            // Errors from the call are reported through the feed's dynamic error handling instead
            // of being thrown, and nothing is output.
            dynamicError(e);
            return;
        }
        processItems(result.iterate(), getNextOutputter());
    }

}
