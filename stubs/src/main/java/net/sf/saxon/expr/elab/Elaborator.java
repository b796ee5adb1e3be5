// Stand-in for the engine's elaborator, which turns an expression into an evaluator.
package net.sf.saxon.expr.elab;

import net.sf.saxon.expr.Expression;

public abstract class Elaborator {
    private Expression expression;

    public Expression getExpression() {
        return expression;
    }

    public PullEvaluator elaborateForPull() {
        throw new UnsupportedOperationException("Elaborator.elaborateForPull");
    }
}
