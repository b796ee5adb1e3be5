package com.welromex.ee.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

/**
 * A NumericComparisonOperand represents the left-hand operand of a comparison with an integer
 * constant, such as {@code @level eq 3}. Rules that compare the same expression with different
 * constants share the operand, so it is evaluated once for each node.
 */

public class NumericComparisonOperand extends Characteristic {

    Expression exp;

    public NumericComparisonOperand(Expression exp) {
        this.exp = exp;
    }

    /**
     * Evaluate the operand for the current node
     * @param context XPath evaluation context
     * @return the numeric value of the operand; NaN if the operand is an empty sequence, so that
     * no comparison with an integer succeeds
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public NumericValue evaluate(XPathContext context) throws XPathException {
        Item item = exp.evaluateItem(context);
        if (item == null) {
            return DoubleValue.NaN;
        }
        // The expression must yield a numeric item; any other item fails here with a
        // ClassCastException.
        return (NumericValue) item;
    }

    @Override
    public int hashCode() {
        // The hash uses only the expression, so it stays consistent with equals as long as
        // expressions that are isEqual also have equal hash codes.
        return exp.hashCode() ^ 0x4e43;
    }

    @Override
    public boolean equals(Object obj) {
        // Operands are equal when their expressions are structurally equal, which is what lets
        // rules written separately share one operand.
        return obj instanceof NumericComparisonOperand && exp.isEqual(((NumericComparisonOperand) obj).exp);
    }

    @Override
    public String toString() {
        return exp.toString();
    }
}
