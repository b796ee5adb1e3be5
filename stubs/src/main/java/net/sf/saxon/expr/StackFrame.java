// Stand-in for the engine's stack frame.
package net.sf.saxon.expr;

public class StackFrame {
    private final net.sf.saxon.expr.instruct.SlotManager map;
    private final net.sf.saxon.om.Sequence[] slots;

    public StackFrame(net.sf.saxon.expr.instruct.SlotManager map, net.sf.saxon.om.Sequence[] slots) {
        this.map = map;
        this.slots = slots;
    }

    public net.sf.saxon.expr.instruct.SlotManager getStackFrameMap() {
        return map;
    }

    public net.sf.saxon.om.Sequence[] getStackFrameValues() {
        return slots;
    }

    private java.util.Deque<net.sf.saxon.om.Sequence> dynamicStack;

    public void pushDynamicValue(net.sf.saxon.om.Sequence value) {
        if (dynamicStack == null) {
            dynamicStack = new java.util.ArrayDeque<>();
        }
        dynamicStack.push(value);
    }
}
