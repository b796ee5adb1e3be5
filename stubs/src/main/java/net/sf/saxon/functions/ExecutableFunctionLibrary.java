// Stand-in for the engine's library of the user-defined functions of an executable.
package net.sf.saxon.functions;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.SymbolicName;

public class ExecutableFunctionLibrary implements FunctionLibrary {

    private final Configuration config;

    public ExecutableFunctionLibrary(Configuration config) {
        this.config = config;
    }

    /**
     * Discards the function, so lookups below never find one, unlike Saxon.
     */
    public void addFunction(net.sf.saxon.expr.instruct.UserFunction fn) {
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, int languageLevel) {
        return false;
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
        return null;
    }
}
