// Stand-in for the engine's context switching expression.
package net.sf.saxon.expr;

/**
 * Both defaults throw unless an implementer overrides them.
 */
public interface ContextSwitchingExpression {
    default Expression getSelectExpression() {
        throw new UnsupportedOperationException("ContextSwitchingExpression.getSelectExpression");
    }

    default Expression getActionExpression() {
        throw new UnsupportedOperationException("ContextSwitchingExpression.getActionExpression");
    }
}
