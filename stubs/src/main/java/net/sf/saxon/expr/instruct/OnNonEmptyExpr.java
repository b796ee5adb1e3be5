// Stand-in for the engine's on non empty expr.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;

public class OnNonEmptyExpr extends UnaryExpression {
    public OnNonEmptyExpr(Expression base) {
        super(base);
    }
}
