// Stand-in for the engine's query module (the static context of one XQuery module).
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.trans.XPathException;

public class QueryModule implements StaticContext {
    private final StaticQueryContext userQueryContext;
    private final XQueryFunctionLibrary globalFunctionLibrary = new XQueryFunctionLibrary();
    private final java.util.List<GlobalVariable> variables = new java.util.ArrayList<>();
    private PackageData packageData;

    public QueryModule(StaticQueryContext sqc) throws XPathException {
        this.userQueryContext = sqc;
        this.packageData = new PackageData(sqc.getConfiguration());
    }

    @Override
    public Configuration getConfiguration() {
        return userQueryContext.getConfiguration();
    }

    @Override
    public PackageData getPackageData() {
        return packageData;
    }

    public QueryModule getTopLevelModule() {
        return this;
    }

    public XQueryFunctionLibrary getGlobalFunctionLibrary() {
        return globalFunctionLibrary;
    }

    public FunctionLibrary getFunctionLibrary() {
        return null;
    }

    public int getXPathVersion() {
        return 31;
    }

    public void declareVariable(GlobalVariable var) throws XPathException {
        variables.add(var);
    }

    public Iterable<GlobalVariable> getGlobalVariables() {
        return variables;
    }

    public void link(QueryModule importer) throws XPathException {
    }
}
