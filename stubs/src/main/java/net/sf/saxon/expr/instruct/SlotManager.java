// Stand-in for the engine's slot manager.
package net.sf.saxon.expr.instruct;

public class SlotManager {

    private int numberOfVariables;
    private final java.util.List<net.sf.saxon.om.StructuredQName> variableMap = new java.util.ArrayList<>();

    public int allocateSlotNumber(net.sf.saxon.om.StructuredQName qName, net.sf.saxon.expr.LocalBinding binding) {
        variableMap.add(qName);
        return numberOfVariables++;
    }

    public java.util.List<net.sf.saxon.om.StructuredQName> getVariableMap() {
        return variableMap;
    }

    /**
     * Does nothing in this stub, whereas Saxon writes the frame's variables to the logger.
     */
    public void showStackFrame(net.sf.saxon.expr.XPathContext context, net.sf.saxon.lib.Logger logger) {
    }

    public SlotManager() {
    }

    public SlotManager(int numberOfVariables) {
        this.numberOfVariables = numberOfVariables;
    }

    public int getNumberOfVariables() {
        return numberOfVariables;
    }
}
