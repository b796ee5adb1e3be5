// Stand-in for the engine's compiled XPath expression.
package net.sf.saxon.s9api;

import net.sf.saxon.sxpath.XPathExpression;

public class XPathExecutable {

    private final XPathExpression expression;

    XPathExecutable(XPathExpression expression) {
        this.expression = expression;
    }

    public XPathExpression getUnderlyingExpression() {
        return expression;
    }
}
