// Stand-in for the engine's XPath 3.1 function set (its functions are not rebuilt here).
package net.sf.saxon.functions.registry;

public class XPath31FunctionSet extends BuiltInFunctionSet {

    private static final XPath31FunctionSet THE_INSTANCE = new XPath31FunctionSet();

    public static XPath31FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    protected XPath31FunctionSet() {
    }
}
