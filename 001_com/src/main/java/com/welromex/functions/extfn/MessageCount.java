package com.welromex.functions.extfn;

import java.util.Map;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.QNameValue;

/**
 * XSLT extensions for message stats
 */

public class MessageCount extends SystemFunction {

    /**
     * Evaluate the expression
     *
     * @param context   the dynamic evaluation context
     * @param arguments the values of the arguments, supplied as Sequences
     * @return the result of the evaluation, in the form of a Sequence
     * @throws XPathException if a dynamic error occurs during the evaluation of the expression
     */

    @Override
    public IntegerValue call(XPathContext context, Sequence[] arguments) throws XPathException {
        Controller c = context.getController();
        if (!(c instanceof XsltController)) {
            // Outside XSLT there are no message counters, so the count is zero.
            return Int64Value.ZERO;
        }
        Map<StructuredQName, Integer> counters = ((XsltController) c).getMessageCounters();
        QNameValue arg = (QNameValue) arguments[0].head();
        if (arg == null) {
            // With no QName argument the result is the sum over all counters; a long is used so
            // the total cannot overflow int.
            long total = 0;
            for (int count : counters.values()) {
                total += count;
            }
            return new Int64Value(total);
        } else {
            // A name with no messages counts as zero.
            int result = counters.getOrDefault(arg.getStructuredQName(), 0);
            return new Int64Value(result);
        }

    }
}
