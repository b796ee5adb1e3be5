// Stand-in for the engine's constructor function library.
package net.sf.saxon.functions.registry;

public class ConstructorFunctionLibrary implements net.sf.saxon.functions.FunctionLibrary {

    private final net.sf.saxon.Configuration config;

    public ConstructorFunctionLibrary(net.sf.saxon.Configuration config) {
        this.config = config;
    }

    @Override
    public boolean isAvailable(net.sf.saxon.trans.SymbolicName.F functionName, int languageLevel) {
        // Both lookups throw instead of resolving constructor functions for atomic types.
        throw new UnsupportedOperationException("ConstructorFunctionLibrary.isAvailable");
    }

    @Override
    public net.sf.saxon.om.FunctionItem getFunctionItem(net.sf.saxon.trans.SymbolicName.F functionName,
                                                        net.sf.saxon.expr.StaticContext staticContext) {
        throw new UnsupportedOperationException("ConstructorFunctionLibrary.getFunctionItem");
    }
}
