// Stand-in for the engine's dynamic context of one evaluation.
package net.sf.saxon.sxpath;

import net.sf.saxon.expr.XPathContext;

public class XPathDynamicContext {

    private final XPathContext context;

    XPathDynamicContext(XPathContext context) {
        this.context = context;
    }

    private net.sf.saxon.lib.CollectionFinder collectionFinder;
    private net.sf.saxon.lib.ResourceResolver resourceResolver;
    private net.sf.saxon.lib.ErrorReporter errorReporter;

    public void setCollectionFinder(net.sf.saxon.lib.CollectionFinder finder) {
        this.collectionFinder = finder;
    }

    public void setResourceResolver(net.sf.saxon.lib.ResourceResolver resolver) {
        this.resourceResolver = resolver;
    }

    public net.sf.saxon.lib.ResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    public void setErrorReporter(net.sf.saxon.lib.ErrorReporter reporter) {
        this.errorReporter = reporter;
    }

    public net.sf.saxon.lib.ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public XPathContext getXPathContextObject() {
        return context;
    }

    /**
     * Throws in this stub, so no value can be bound to a declared variable; Saxon stores the value
     * for the evaluation.
     */
    public void setVariable(XPathVariable variable, net.sf.saxon.om.Sequence value) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("XPathDynamicContext.setVariable");
    }
}
