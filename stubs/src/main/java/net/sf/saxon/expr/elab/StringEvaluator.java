// Stand-in for the engine's evaluator that delivers an expression's value as a string.
package net.sf.saxon.expr.elab;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface StringEvaluator {
    String eval(XPathContext context) throws XPathException;
}
