// Stand-in for the engine's document sorter applied only when a condition holds.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;

public class ConditionalSorter extends Expression {

    private final Expression condition;

    /**
     * Drops sorter, unlike Saxon.
     */
    public ConditionalSorter(Expression condition, DocumentSorter sorter) {
        this.condition = condition;
    }

    public Expression getCondition() {
        return condition;
    }
}
