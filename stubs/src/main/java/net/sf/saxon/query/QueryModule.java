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
        // The engine's library modules return the importing main module here, but this stub always
        // returns the module itself.
        return this;
    }

    public XQueryFunctionLibrary getGlobalFunctionLibrary() {
        return globalFunctionLibrary;
    }

    public FunctionLibrary getFunctionLibrary() {
        // The engine returns the module's function library here, but this stub always returns
        // null.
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

    /**
     * The engine links imported modules into the importer here, but this stub does nothing.
     */
    public void link(QueryModule importer) throws XPathException {
    }

    private net.sf.saxon.expr.instruct.Executable executable;

    public net.sf.saxon.expr.instruct.Executable getExecutable() {
        return executable;
    }

    public void setExecutable(net.sf.saxon.expr.instruct.Executable executable) {
        this.executable = executable;
    }

    public java.util.Iterator<GlobalVariable> getModuleVariables() {
        return variables.iterator();
    }

    private boolean isUpdating;

    public boolean isUpdating() {
        return isUpdating;
    }

    public void setUpdating(boolean updating) {
        this.isUpdating = updating;
    }

    private int revalidationMode = net.sf.saxon.lib.Validation.STRIP;

    public int getRevalidationMode() {
        return revalidationMode;
    }

    public void setRevalidationMode(int mode) {
        this.revalidationMode = mode;
    }

    private int constructionMode = net.sf.saxon.lib.Validation.PRESERVE;
    private boolean inheritNamespaces = true;
    private boolean preserveNamespaces = true;

    public int getConstructionMode() {
        return constructionMode;
    }

    public void setConstructionMode(int mode) {
        this.constructionMode = mode;
    }

    public boolean isInheritNamespaces() {
        return inheritNamespaces;
    }

    public void setInheritNamespaces(boolean inherit) {
        this.inheritNamespaces = inherit;
    }

    public boolean isPreserveNamespaces() {
        return preserveNamespaces;
    }

    public void setPreserveNamespaces(boolean preserve) {
        this.preserveNamespaces = preserve;
    }

    public net.sf.saxon.expr.parser.CodeInjector getCodeInjector() {
        return userQueryContext.getCodeInjector();
    }
}
