package com.welromex.functions.qt4;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Applies the action while the predicate holds for the current value, and returns the first value
 * for which it does not.
 */
public class IterateWhileFn extends SystemFunction {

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
        GroundedValue input = arguments[0].materialize();
        FunctionItem predicate = (FunctionItem) arguments[1].head();
        FunctionItem action = (FunctionItem) arguments[2].head();
        while (true) {
            // The predicate sees the whole current sequence, not one item at a time. If it is
            // false at the start, the input is returned unchanged.
            boolean condition = ((BooleanValue) dynamicCall(predicate, context, input).head()).getBooleanValue();
            if (condition) {
                // Each result is materialized so the next predicate and action calls receive a
                // grounded value.
                input = dynamicCall(action, context, input).materialize();
            } else {
                return input;
            }
        }
    }

}
