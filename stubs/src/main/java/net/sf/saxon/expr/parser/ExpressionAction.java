// Stand-in for the engine's action applied to each node of an expression tree.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface ExpressionAction {
    boolean process(Expression expression, Object result) throws XPathException;
}
