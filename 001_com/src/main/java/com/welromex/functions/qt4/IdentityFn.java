package com.welromex.functions.qt4;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * Returns the supplied sequence object as is, without iterating or materializing it.
 */
public class IdentityFn extends SystemFunction {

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
        return arguments[0];
    }

}
