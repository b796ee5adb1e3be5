// Stand-in for the engine's trace expression.
package net.sf.saxon.expr.instruct;

public class TraceExpression extends Instruction {
    private net.sf.saxon.trace.Traceable child;

    public net.sf.saxon.trace.Traceable getChild() {
        return child;
    }
}
