// Stand-in for the engine's axis expression.
package net.sf.saxon.expr;

/**
 * Only records the axis code and node test.
 */
public class AxisExpression extends Expression {
    private final int axis;
    private final net.sf.saxon.pattern.NodeTest test;

    public AxisExpression(int axis, net.sf.saxon.pattern.NodeTest nodeTest) {
        this.axis = axis;
        this.test = nodeTest;
    }

    public int getAxis() {
        return axis;
    }

    public net.sf.saxon.pattern.NodeTest getNodeTest() {
        return test;
    }
}
