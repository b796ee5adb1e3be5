// Stand-in for the engine's XQuery library module.
package net.sf.saxon.query;

import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.trans.XPathException;

public abstract class QueryLibrary extends QueryModule {
    public QueryLibrary(StaticQueryContext sqc) throws XPathException {
        super(sqc);
    }

    public Iterable<GlobalVariable> getImportedGlobalVariables() {
        return getGlobalVariables();
    }
}
