// Stand-in for the engine's integrated function call.
package net.sf.saxon.functions;

import net.sf.saxon.expr.FunctionCall;

public class IntegratedFunctionCall extends FunctionCall {

    private final net.sf.saxon.lib.ExtensionFunctionCall function;

    /**
     * Saxon's constructor also takes the function's name.
     */
    public IntegratedFunctionCall(net.sf.saxon.lib.ExtensionFunctionCall function) {
        this.function = function;
    }

    public net.sf.saxon.lib.ExtensionFunctionCall getFunction() {
        return function;
    }
}
