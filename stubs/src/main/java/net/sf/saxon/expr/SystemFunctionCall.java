// Stand-in for the engine's call of a system function in an expression tree.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.functions.SystemFunction;

public class SystemFunctionCall extends Expression {

    private final SystemFunction target;
    private final Expression[] arguments;

    public SystemFunctionCall(SystemFunction target, Expression[] arguments) {
        this.target = target;
        this.arguments = arguments;
    }

    public Expression getArg(int n) {
        return arguments[n];
    }

    @Override
    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<>();
        for (Expression arg : arguments) {
            list.add(new Operand(this, arg));
        }
        return list;
    }
}
