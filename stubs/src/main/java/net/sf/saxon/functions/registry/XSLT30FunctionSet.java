// Stand-in for the engine's XSLT 3.0 function set: imports its corresponding XPath function set.
package net.sf.saxon.functions.registry;

public class XSLT30FunctionSet extends BuiltInFunctionSet {

    protected XSLT30FunctionSet() {
        importFunctionSet(correspondingXPathFunctionSet());
    }

    protected BuiltInFunctionSet correspondingXPathFunctionSet() {
        return XPath31FunctionSet.getInstance();
    }

    private static XSLT30FunctionSet theInstance;

    public static synchronized XSLT30FunctionSet getInstance() {
        if (theInstance == null) {
            theInstance = new XSLT30FunctionSet();
        }
        return theInstance;
    }
}
