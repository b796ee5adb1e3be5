package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AnyExternalObject;

/**
 * saxon:eval(): evaluates an expression prepared by saxon:expression(), binding the further
 * arguments to $p1 to $p9.
 */
public class Eval extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The first argument must wrap a PreparedExpression from saxon:expression(); the rest are
        // bound as $p1 onward.
        Evaluate.PreparedExpression pe = (Evaluate.PreparedExpression)
                ((AnyExternalObject) arguments[0].head()).getWrappedObject();
        return pe.evaluate(context, arguments);
    }
}
