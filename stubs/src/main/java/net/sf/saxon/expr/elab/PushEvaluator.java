// Stand-in for the engine's evaluator that writes an expression's value to an outputter.
package net.sf.saxon.expr.elab;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface PushEvaluator {
    TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException;
}
