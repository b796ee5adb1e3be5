// Stand-in for the engine's comparison expression: two operands compared by an operator.
package net.sf.saxon.expr;

import net.sf.saxon.expr.sort.AtomicComparer;

public interface ComparisonExpression {

    Expression getLhsExpression();

    Expression getRhsExpression();

    int getSingletonOperator();

    AtomicComparer getAtomicComparer();

    boolean convertsUntypedToOther();

    default net.sf.saxon.lib.StringCollator getStringCollator() {
        net.sf.saxon.expr.sort.AtomicComparer comparer = getAtomicComparer();
        return comparer == null ? null : comparer.getCollator();
    }
}
