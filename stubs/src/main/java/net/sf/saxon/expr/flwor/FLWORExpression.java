// Stand-in for the engine's FLWOR expression.
package net.sf.saxon.expr.flwor;

import net.sf.saxon.expr.Expression;

public class FLWORExpression extends Expression {
    private final java.util.List<Clause> clauses = new java.util.ArrayList<>();

    public java.util.List<Clause> getClauseList() {
        return clauses;
    }
}
