// Stand-in for the engine's static function call.
package net.sf.saxon.expr;

public class StaticFunctionCall extends FunctionCall {

    private net.sf.saxon.om.FunctionItem target;

    public StaticFunctionCall(net.sf.saxon.om.FunctionItem target, Expression[] arguments) {
        this.target = target;
        setArguments(arguments);
    }

    public net.sf.saxon.om.FunctionItem getTargetFunction() {
        return target;
    }
}
