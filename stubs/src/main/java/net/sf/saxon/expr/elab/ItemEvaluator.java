// Stand-in for the engine's evaluator that delivers an expression's value as a single item (or null).
package net.sf.saxon.expr.elab;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface ItemEvaluator {
    Item eval(XPathContext context) throws XPathException;
}
