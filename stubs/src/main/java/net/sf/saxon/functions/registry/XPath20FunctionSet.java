// Stand-in for the engine's X path20 function set.
package net.sf.saxon.functions.registry;

public class XPath20FunctionSet extends BuiltInFunctionSet implements net.sf.saxon.functions.FunctionLibrary {

    private static final XPath20FunctionSet THE_INSTANCE = new XPath20FunctionSet();

    public static XPath20FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean isAvailable(net.sf.saxon.trans.SymbolicName.F functionName, int languageLevel) {
        // Both lookups throw and no functions are registered, unlike Saxon's XPath 2.0 set.
        throw new UnsupportedOperationException("XPath20FunctionSet.isAvailable");
    }

    @Override
    public net.sf.saxon.om.FunctionItem getFunctionItem(net.sf.saxon.trans.SymbolicName.F functionName,
                                                        net.sf.saxon.expr.StaticContext staticContext) {
        throw new UnsupportedOperationException("XPath20FunctionSet.getFunctionItem");
    }
}
