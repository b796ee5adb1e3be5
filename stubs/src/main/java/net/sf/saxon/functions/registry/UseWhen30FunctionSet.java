// Stand-in for the engine's set of functions available in use-when expressions.
package net.sf.saxon.functions.registry;

public class UseWhen30FunctionSet extends BuiltInFunctionSet {

    protected UseWhen30FunctionSet(int version) {
        addXPathFunctions(version);
    }

    protected void addXPathFunctions(int version) {
        importFunctionSet(XPath31FunctionSet.getInstance());
    }
}
