// Stand-in for the engine's on empty expr.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;

public class OnEmptyExpr extends UnaryExpression {
    public OnEmptyExpr(Expression base) {
        super(base);
    }
}
