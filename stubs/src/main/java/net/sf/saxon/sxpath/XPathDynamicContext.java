// Stand-in for the engine's dynamic context of one evaluation.
package net.sf.saxon.sxpath;

import net.sf.saxon.expr.XPathContext;

public class XPathDynamicContext {

    private final XPathContext context;

    XPathDynamicContext(XPathContext context) {
        this.context = context;
    }

    public XPathContext getXPathContextObject() {
        return context;
    }

    public void setVariable(XPathVariable variable, net.sf.saxon.om.Sequence value) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("XPathDynamicContext.setVariable");
    }
}
