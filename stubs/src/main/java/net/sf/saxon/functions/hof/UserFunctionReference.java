// Stand-in for the engine's user function reference.
package net.sf.saxon.functions.hof;

import net.sf.saxon.expr.Expression;

public class UserFunctionReference extends Expression {
    private net.sf.saxon.expr.Component<?> fixedTarget;

    public net.sf.saxon.expr.Component<?> getFixedTarget() {
        return fixedTarget;
    }
}
