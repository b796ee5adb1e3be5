// Stand-in for the engine's sort expression.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;

public class SortExpression extends Expression {
    private final net.sf.saxon.expr.Operand selectOp = new net.sf.saxon.expr.Operand(this, null);
    private SortKeyDefinitionList sortKeyDefinitions;

    public net.sf.saxon.expr.Operand getBaseOperand() {
        return selectOp;
    }

    public Expression getBaseExpression() {
        return selectOp.getChildExpression();
    }

    /**
     * Always null here; Saxon's sort expression holds its keys.
     */
    public SortKeyDefinitionList getSortKeyDefinitionList() {
        return sortKeyDefinitions;
    }
}
