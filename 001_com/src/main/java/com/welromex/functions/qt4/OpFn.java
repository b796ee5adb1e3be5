/*
 * Returns a two-argument function item that applies a named binary operator; for example, "+"
 * gives function($x, $y) {$x + $y}. The function is compiled from generated XPath text once per
 * operator and default collation, then cached as user data on the controller, so later calls with
 * the same operator reuse it.
 */
package com.welromex.functions.qt4;

import java.util.Arrays;
import java.util.HashSet;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;

public class OpFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String op = arguments[0].head().getStringValue();
        String collation = getRetainedStaticContext().getDefaultCollationName();
        // The collation is part of the cache key so that comparison operators compiled under one
        // default collation are not reused under another.
        String cacheKey = "fn:op~" + collation;
        FunctionItem fn = (FunctionItem) context.getController().getUserData(cacheKey, op);
        if (fn == null) {

            // The operator text is pasted into XPath source, so it must exactly match an entry of
            // the fixed list before anything is compiled.
            validateOperator(op);

            String xpath = "function($x, $y) {$x " + op + " $y}";
            XPathEvaluator eval = new XPathEvaluator(context.getConfiguration());
            IndependentContext env = new IndependentContext(context.getConfiguration());
            env.setDefaultCollationName(collation);
            // Language level 40 is requested because some listed operators, such as otherwise,
            // belong to XPath 4.0.
            env.setXPathLanguageLevel(40);
            eval.setStaticContext(env);
            XPathExpression cexp = eval.createExpression(xpath);
            XPathDynamicContext dc = cexp.createDynamicContext();
            fn = (FunctionItem) cexp.evaluateSingle(dc);
            context.getController().setUserData(cacheKey, op, fn);

        }
        return fn;
    }

    private static final HashSet<String> allowedOperators = new HashSet<>();
    static {
        String[] ops = new String[]{",", "and", "or", "+", "-", "*", "div", "idiv", "mod",
                "=", "<", "<=", ">", ">=", "!=", "eq", "lt", "le", "gt", "ge", "ne",
                "<<", ">>", "is", "||", "|", "union", "except", "intersect", "to", "otherwise"};
        allowedOperators.addAll(Arrays.asList(ops));
    }

    /**
     * Method to check that the supplied string is one of the permitted operators
     *
     * @param op the supplied value of the first argument to fn:op(), which is expected to be the string form of an operator
     * @throws XPathException if the supplied value is not an allowed operator
     */
    private static void validateOperator(String op) throws XPathException {
        if (!allowedOperators.contains(op)) {
            // Anything outside the list fails with XPTY0004, including a valid operator with
            // surrounding spaces or different case.
            throw new XPathException("Unsupported operator '" + op + "'", "XPTY0004");
        }
    }

}
