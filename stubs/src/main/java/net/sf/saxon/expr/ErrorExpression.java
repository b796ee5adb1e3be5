// Stand-in for the engine's expression that raises a stored error when evaluated.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;

public class ErrorExpression extends Expression {
    private final XmlProcessingException exception;

    public ErrorExpression(XmlProcessingException exception) {
        this.exception = exception;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        throw exception.getXPathException();
    }
}
