/*
 * Fully evaluates its argument by materializing it, then discards the value and returns the empty
 * sequence, so errors raised while computing the argument still surface.
 */
package com.welromex.functions.qt4;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;

/**
 * Implementation of XPath 4.0 function fn:void
 */
public class VoidFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        arguments[0].materialize();
        return EmptySequence.getInstance();
    }
}
