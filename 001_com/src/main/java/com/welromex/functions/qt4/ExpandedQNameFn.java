package com.welromex.functions.qt4;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

public class ExpandedQNameFn extends SystemFunction {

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
        QNameValue name = (QNameValue) arguments[0].head();
        // An empty argument gives an empty result rather than an error.
        if (name == null) {
            return EmptySequence.getInstance();
        }
        // The result is the EQName form of the name, as in Q{uri}local.
        return new StringValue(name.getStructuredQName().getEQName());
    }

}
