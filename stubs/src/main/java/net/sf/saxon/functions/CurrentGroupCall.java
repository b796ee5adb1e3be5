// Stand-in for the engine's current group call.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;

public class CurrentGroupCall extends Expression {
    private net.sf.saxon.expr.instruct.ForEachGroup controllingInstruction;
    private boolean isInHigherOrderOperand;

    /**
     * Always null in this stub, since nothing sets the field; Saxon binds it to the enclosing
     * for-each-group.
     */
    public net.sf.saxon.expr.instruct.ForEachGroup getControllingInstruction() {
        return controllingInstruction;
    }

    public boolean isInHigherOrderOperand() {
        return isInHigherOrderOperand;
    }
}
