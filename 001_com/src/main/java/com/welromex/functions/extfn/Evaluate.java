package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;

/**
 * saxon:evaluate(): compiles the XPath expression given as a string and evaluates it with the
 * caller's context item. The further arguments are bound to the variables $p1 to $p9.
 */
public class Evaluate extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String xpath = arguments[0].head().getStringValue();
        // Compiled on every call with no namespace element, so only the static base URI of the
        // call is passed on.
        PreparedExpression pe = new PreparedExpression(context.getConfiguration(), xpath, null, getStaticBaseUriString());
        return pe.evaluate(context, arguments);
    }

    /**
     * A compiled expression together with its parameter variables $p1 to $p9, as made by
     * saxon:expression() and run by saxon:eval().
     */
    public static class PreparedExpression {

        private final XPathExpression expression;
        /**
         * Nine slots set the limit of $p1 to $p9; all are declared for every expression.
         */
        private final XPathVariable[] variables = new XPathVariable[9];

        /**
         * @param nsElement the element whose in-scope namespaces are used for the expression's
         *                  prefixes; or null
         */
        public PreparedExpression(Configuration config, String xpath, NodeInfo nsElement, String baseURI) throws XPathException {
            IndependentContext env = new IndependentContext(config);
            env.setBaseURI(baseURI);
            if (nsElement != null) {
                env.setNamespaces(nsElement);
            }
            for (int i = 0; i < variables.length; i++) {
                // Declared before compiling, since the expression can refer only to variables
                // already in its static context.
                variables[i] = env.declareVariable("", "p" + (i + 1));
            }
            XPathEvaluator evaluator = new XPathEvaluator(config);
            evaluator.setStaticContext(env);
            expression = evaluator.createExpression(xpath);
        }

        /**
         * Evaluate the expression; arguments[1..] supply the values of $p1 to $p9.
         */
        public Sequence evaluate(XPathContext context, Sequence[] arguments) throws XPathException {
            // A new dynamic context per call, with the caller's context item as the focus, so
            // values bound here do not carry over to other evaluations.
            XPathDynamicContext dc = expression.createDynamicContext(context.getContextItem());
            // arguments[0] is the expression itself, so arguments[i] binds $p(i); a call with 3
            // arguments sets $p1 and $p2.
            for (int i = 1; i < arguments.length; i++) {
                dc.setVariable(variables[i - 1], arguments[i].materialize());
            }
            // Results are read lazily from the iterator, so evaluation errors may appear only when
            // the result is consumed.
            return SequenceTool.toLazySequence(expression.iterate(dc));
        }
    }
}
