package com.welromex.functions.qt4;

import net.sf.saxon.expr.LastItemExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

/**
 * Returns the last item of the input sequence, or an empty sequence if the input is empty.
 */
public class FootFn extends SystemFunction {
    /**
     * Evaluate the function.
     *
     * @param context   The dynamic evaluation context
     * @param arguments The values of the arguments
     * @return the result of the function.
     * @throws XPathException can be thrown by a called function.
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        try {
            Item foot = LastItemExpression.getLast(arguments[0].iterate());
            return SequenceTool.itemOrEmpty(foot);
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }
    }
}
