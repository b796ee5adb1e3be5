// Stand-in for the engine's node identity comparison (is).
package net.sf.saxon.expr;

public class IdentityComparison extends BinaryExpression {

    private boolean generateIdEmulation;

    public IdentityComparison(Expression p1, int op, Expression p2) {
        super(p1, op, p2);
    }

    public void setGenerateIdEmulation(boolean flag) {
        this.generateIdEmulation = flag;
    }
}
