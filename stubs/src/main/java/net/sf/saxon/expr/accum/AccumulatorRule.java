// Stand-in for the engine's accumulator rule.
package net.sf.saxon.expr.accum;

public class AccumulatorRule implements net.sf.saxon.trans.rules.RuleTarget {

    private final net.sf.saxon.expr.Expression newValueExpression;
    private final net.sf.saxon.expr.instruct.SlotManager stackFrameMap;
    private final boolean postDescent;
    private boolean capturing;

    public AccumulatorRule(net.sf.saxon.expr.Expression newValueExpression,
                           net.sf.saxon.expr.instruct.SlotManager stackFrameMap, boolean postDescent) {
        this.newValueExpression = newValueExpression;
        this.stackFrameMap = stackFrameMap;
        this.postDescent = postDescent;
    }

    public net.sf.saxon.expr.Expression getNewValueExpression() {
        return newValueExpression;
    }

    public net.sf.saxon.expr.instruct.SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    public boolean isPostDescent() {
        return postDescent;
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    public boolean isCapturing() {
        return capturing;
    }
}
