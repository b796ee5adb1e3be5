// Stand-in for the engine's elaborator, which turns an expression into an evaluator.
package net.sf.saxon.expr.elab;

import net.sf.saxon.expr.Expression;

public abstract class Elaborator {
    private Expression expression;

    public Expression getExpression() {
        return expression;
    }

    /**
     * Every elaborateFor method in this stub throws UnsupportedOperationException; Saxon's base
     * elaborator instead supplies default implementations that derive one evaluator form from
     * another.
     */
    public PullEvaluator elaborateForPull() {
        throw new UnsupportedOperationException("Elaborator.elaborateForPull");
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public ItemEvaluator elaborateForItem() {
        throw new UnsupportedOperationException("Elaborator.elaborateForItem");
    }

    public PushEvaluator elaborateForPush() {
        throw new UnsupportedOperationException("Elaborator.elaborateForPush");
    }

    public StringEvaluator elaborateForString(boolean zeroLengthWhenAbsent) {
        throw new UnsupportedOperationException("Elaborator.elaborateForString");
    }

    public BooleanEvaluator elaborateForBoolean() {
        throw new UnsupportedOperationException("Elaborator.elaborateForBoolean");
    }

    public UpdateEvaluator elaborateForUpdate() {
        throw new UnsupportedOperationException("Elaborator.elaborateForUpdate");
    }
}
