// Stand-in for the engine's document sorter applied only when a condition holds.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;

public class ConditionalSorter extends Expression {

    private final Expression condition;
    private final DocumentSorter documentSorter;

    public ConditionalSorter(Expression condition, DocumentSorter sorter) {
        this.condition = condition;
        this.documentSorter = sorter;
    }

    public Expression getCondition() {
        return condition;
    }

    public DocumentSorter getDocumentSorter() {
        return documentSorter;
    }
}
