// Stand-in for the engine's pattern that matches the nodes selected by an expression.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;

public class NodeSetPattern extends Pattern {

    private final Expression selectionExpression;

    public NodeSetPattern(Expression exp) {
        this.selectionExpression = exp;
    }

    public Expression getSelectionExpression() {
        return selectionExpression;
    }
}
