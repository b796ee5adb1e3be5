// Stand-in for the engine's memo function.
package net.sf.saxon.expr.instruct;

public class MemoFunction extends UserFunction {
    @Override
    public boolean isMemoFunction() {
        return true;
    }
}
