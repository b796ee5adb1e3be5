// Stand-in for the engine's function sequence coercer.
package net.sf.saxon.functions.hof;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;

public class FunctionSequenceCoercer extends UnaryExpression {
    public FunctionSequenceCoercer(Expression base) {
        super(base);
    }
}
