// Stand-in for the engine's component tracer.
package net.sf.saxon.expr.instruct;

public class ComponentTracer extends Instruction {
    private net.sf.saxon.trace.Traceable child;

    public net.sf.saxon.trace.Traceable getChild() {
        return child;
    }
}
