/*
 * Leaves its argument's value unchanged but switches off indexing on the argument expression at
 * compile time. It looks through type, cardinality, sorting and homogeneity wrappers to reach the
 * underlying filter or path expression and disables indexing there. The original argument,
 * wrappers included, replaces the call.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.HomogeneityChecker;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class Unindexed extends SystemFunction {

    @Override
    public Expression makeOptimizedFunctionCall(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo, Expression... arguments) throws XPathException {
        Expression arg = arguments[0];
        // Only these four wrapper kinds are peeled away. Any other unary expression stops the
        // search, and nothing below it is changed.
        while (arg instanceof UnaryExpression) {
            if (arg instanceof ItemChecker ||
                    arg instanceof CardinalityChecker ||
                    arg instanceof DocumentSorter ||
                    arg instanceof HomogeneityChecker) {
                arg = ((UnaryExpression) arg).getBaseExpression();
            } else {
                break;
            }
        }
        if (arg instanceof FilterExpression) {
            ((FilterExpression)arg).disableIndexing();
        } else if (arg instanceof SlashExpression) {
            ((SlashExpression)arg).disableIndexing();
        }
        // The original argument is returned rather than the unwrapped one, so the checks done by
        // the wrappers still apply.
        return arguments[0];
    }


    /**
     * Evaluate the expression
     */

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // At run time the argument sequence is returned as is, and no indexing change happens
        // here.
        return arguments[0];
    }


}
