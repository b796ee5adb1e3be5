// Stand-in for the engine's slot manager.
package net.sf.saxon.expr.instruct;

public class SlotManager {

    private int numberOfVariables;

    public int getNumberOfVariables() {
        return numberOfVariables;
    }

    public void setNumberOfVariables(int numberOfVariables) {
        this.numberOfVariables = numberOfVariables;
    }
}
