// Stand-in for the engine's call of a system function in an expression tree.
package net.sf.saxon.expr;

import net.sf.saxon.functions.SystemFunction;

public class SystemFunctionCall extends StaticFunctionCall {

    private final SystemFunction target;

    public SystemFunctionCall(SystemFunction target, Expression[] arguments) {
        super(target, arguments);
        this.target = target;
    }

    @Override
    public SystemFunction getTargetFunction() {
        return target;
    }

    public SystemFunction getTargetFunction(XPathContext context) {
        return target;
    }
}
