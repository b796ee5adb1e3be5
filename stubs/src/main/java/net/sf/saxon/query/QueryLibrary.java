// Stand-in for the engine's XQuery library module.
package net.sf.saxon.query;

import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.trans.XPathException;

/**
 * Library modules are marked as main modules by default, and the binding methods below throw
 * instead of binding anything.
 */
public abstract class QueryLibrary extends QueryModule {
    public QueryLibrary(StaticQueryContext sqc) throws XPathException {
        super(sqc);
    }

    public Iterable<GlobalVariable> getImportedGlobalVariables() {
        return getGlobalVariables();
    }

    private boolean isMainModule = true;

    public void setIsMainModule(boolean main) {
        this.isMainModule = main;
    }

    public boolean isMainModule() {
        return isMainModule;
    }

    public void bindUnboundFunctionCalls() throws XPathException {
        throw new UnsupportedOperationException("QueryLibrary.bindUnboundFunctionCalls");
    }

    public void bindUnboundVariables() throws XPathException {
        throw new UnsupportedOperationException("QueryLibrary.bindUnboundVariables");
    }

    private net.sf.saxon.om.NamespaceUri moduleNamespace;

    public net.sf.saxon.om.NamespaceUri getModuleNamespace() {
        return moduleNamespace;
    }

    public void setModuleNamespace(net.sf.saxon.om.NamespaceUri uri) {
        this.moduleNamespace = uri;
    }
}
