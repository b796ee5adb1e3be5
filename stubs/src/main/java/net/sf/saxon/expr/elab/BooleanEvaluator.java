// Stand-in for the engine's evaluator that delivers an expression's effective boolean value.
package net.sf.saxon.expr.elab;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface BooleanEvaluator {
    boolean eval(XPathContext context) throws XPathException;
}
