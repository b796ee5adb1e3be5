package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * saxon:expression(): compiles an XPath expression for later use by saxon:eval(). The optional
 * second argument is an element whose in-scope namespaces bind the prefixes in the expression.
 */
public class ExpressionFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String xpath = arguments[0].head().getStringValue();
        // The second argument is optional, so with one argument null is passed in place of the
        // namespace element.
        NodeInfo nsElement = arguments.length > 1 ? (NodeInfo) arguments[1].head() : null;
        Evaluate.PreparedExpression pe = new Evaluate.PreparedExpression(
                context.getConfiguration(), xpath, nsElement, getStaticBaseUriString());
        // The compiled expression is wrapped as an external object so that saxon:eval() can
        // receive it later as an ordinary item.
        return new ObjectValue<>(pe, Evaluate.PreparedExpression.class);
    }
}
