// Stand-in for the engine's compiled XPath expression.
package net.sf.saxon.sxpath;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XPathExpression {

    public XPathDynamicContext createDynamicContext() {
        throw new UnsupportedOperationException("XPathExpression.createDynamicContext");
    }

    public Item evaluateSingle(XPathDynamicContext context) throws XPathException {
        throw new UnsupportedOperationException("XPathExpression.evaluateSingle");
    }

    public XPathDynamicContext createDynamicContext(net.sf.saxon.om.Item contextItem) throws XPathException {
        throw new UnsupportedOperationException("XPathExpression.createDynamicContext");
    }

    public net.sf.saxon.om.SequenceIterator iterate(XPathDynamicContext context) throws XPathException {
        throw new UnsupportedOperationException("XPathExpression.iterate");
    }
}
