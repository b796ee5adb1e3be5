// Stand-in for the engine's major dynamic context.
package net.sf.saxon.expr;

import net.sf.saxon.Controller;

public class XPathContextMajor extends XPathContextMinor {

    public XPathContextMajor(Controller controller) {
        super(controller);
    }

    public static XPathContextMajor newThreadContext(XPathContextMinor prev) {
        // Copies only the controller, the context item and the current iterator, where Saxon's
        // thread context also carries over the rest of the caller's state.
        XPathContextMajor c = new XPathContextMajor(prev.getController());
        c.setContextItem(prev.getContextItem());
        c.setCurrentIterator(prev.getCurrentIterator());
        return c;
    }

    public abstract static class ThreadManager {
        /**
         * Empty body, so this returns at once, where Saxon's waits for the child threads to
         * finish.
         */
        public void waitForChildThreads() throws net.sf.saxon.trans.XPathException {
        }
    }

    private Component<?> currentComponent;
    private Component.M currentMode;
    private net.sf.saxon.expr.instruct.ParameterSet localParameters;
    private net.sf.saxon.expr.instruct.ParameterSet tunnelParameters;
    private net.sf.saxon.trans.rules.Rule currentTemplateRule;
    private net.sf.saxon.expr.sort.GroupIterator currentGroupIterator;
    private net.sf.saxon.expr.sort.GroupIterator currentMergeGroupIterator;
    private net.sf.saxon.regex.RegexIterator currentRegexIterator;
    private net.sf.saxon.expr.instruct.SlotManager stackFrameMap;
    private net.sf.saxon.om.Sequence[] stackFrameSlots;
    private int temporaryOutputState;

    public void setCurrentComponent(Component<?> component) {
        this.currentComponent = component;
    }

    public void setCurrentMode(Component.M mode) {
        this.currentMode = mode;
    }

    @Override
    public Component.M getCurrentMode() {
        return currentMode;
    }

    public void setLocalParameters(net.sf.saxon.expr.instruct.ParameterSet params) {
        this.localParameters = params;
    }

    @Override
    public net.sf.saxon.expr.instruct.ParameterSet getLocalParameters() {
        return localParameters;
    }

    public void setTunnelParameters(net.sf.saxon.expr.instruct.ParameterSet params) {
        this.tunnelParameters = params;
    }

    @Override
    public net.sf.saxon.expr.instruct.ParameterSet getTunnelParameters() {
        return tunnelParameters;
    }

    public void setCurrentTemplateRule(net.sf.saxon.trans.rules.Rule rule) {
        this.currentTemplateRule = rule;
    }

    @Override
    public net.sf.saxon.trans.rules.Rule getCurrentTemplateRule() {
        return currentTemplateRule;
    }

    public void setCurrentGroupIterator(net.sf.saxon.expr.sort.GroupIterator iterator) {
        this.currentGroupIterator = iterator;
    }

    @Override
    public net.sf.saxon.expr.sort.GroupIterator getCurrentGroupIterator() {
        return currentGroupIterator;
    }

    public void setCurrentMergeGroupIterator(net.sf.saxon.expr.sort.GroupIterator iterator) {
        this.currentMergeGroupIterator = iterator;
    }

    public void setCurrentRegexIterator(net.sf.saxon.regex.RegexIterator iterator) {
        this.currentRegexIterator = iterator;
    }

    @Override
    public net.sf.saxon.regex.RegexIterator getCurrentRegexIterator() {
        return currentRegexIterator;
    }

    public void openStackFrame(net.sf.saxon.expr.instruct.SlotManager map) {
        this.stackFrameMap = map;
        this.stackFrameSlots = new net.sf.saxon.om.Sequence[map == null ? 0 : map.getNumberOfVariables()];
    }

    public void setStackFrame(net.sf.saxon.expr.instruct.SlotManager map, net.sf.saxon.om.Sequence[] variables) {
        this.stackFrameMap = map;
        this.stackFrameSlots = variables;
    }

    @Override
    public void setLocalVariable(int slotNumber, net.sf.saxon.om.Sequence value) {
        // Grows the slot array for a slot number beyond its end, where in Saxon such a slot number
        // is an internal error. For example, with 2 slots, setting slot 4 makes a 5-slot array
        // that keeps slots 0 and 1.
        if (stackFrameSlots == null || slotNumber >= stackFrameSlots.length) {
            net.sf.saxon.om.Sequence[] slots = new net.sf.saxon.om.Sequence[slotNumber + 1];
            if (stackFrameSlots != null) {
                System.arraycopy(stackFrameSlots, 0, slots, 0, stackFrameSlots.length);
            }
            stackFrameSlots = slots;
        }
        stackFrameSlots[slotNumber] = value;
    }

    public void setTemporaryOutputState(int state) {
        this.temporaryOutputState = state;
    }

    private TailCallLoop.TailCallInfo tailCallInfo;

    public TailCallLoop.TailCallInfo getTailCallInfo() {
        return tailCallInfo;
    }

    public void requestTailCall(TailCallLoop.TailCallInfo info) {
        this.tailCallInfo = info;
    }

    @Override
    public XPathContextMajor getMajorContext() {
        return this;
    }

    private net.sf.saxon.trans.XPathException currentException;

    public void setCurrentException(net.sf.saxon.trans.XPathException exception) {
        this.currentException = exception;
    }

    private Object origin;

    public void setOrigin(Object container) {
        this.origin = container;
    }
}
