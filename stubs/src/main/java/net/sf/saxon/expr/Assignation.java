// Stand-in for the engine's assignation: an expression that binds a range variable (let, for, some, every).
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

/**
 * Keeps the sequence and action operands together with the variable's name, type, slot and indexed
 * flag. operands leaves out an operand whose child is null, the slot reads -999 until
 * setSlotNumber, and an unnamed variable gets a fixed placeholder name.
 */
public abstract class Assignation extends Expression implements LocalBinding {

    private final Operand sequenceOp = new Operand(this, null, OperandRole.NAVIGATE);
    private final Operand actionOp = new Operand(this, null, OperandRole.SAME_FOCUS_ACTION);
    private int slotNumber = -999;
    private StructuredQName variableName;
    private SequenceType requiredType;
    private boolean isIndexedVariable;

    public void setSequence(Expression sequence) {
        sequenceOp.setChildExpression(sequence);
    }

    public Expression getSequence() {
        return sequenceOp.getChildExpression();
    }

    public void setAction(Expression action) {
        actionOp.setChildExpression(action);
    }

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    public void setVariableQName(StructuredQName variableName) {
        this.variableName = variableName;
    }

    @Override
    public StructuredQName getVariableQName() {
        return variableName;
    }

    public void setRequiredType(SequenceType requiredType) {
        this.requiredType = requiredType;
    }

    @Override
    public SequenceType getRequiredType() {
        return requiredType;
    }

    public int getRequiredSlots() {
        return 1;
    }

    public void setSlotNumber(int nr) {
        this.slotNumber = nr;
    }

    @Override
    public int getLocalSlotNumber() {
        return slotNumber;
    }

    @Override
    public void setIndexedVariable() {
        isIndexedVariable = true;
    }

    @Override
    public boolean isIndexedVariable() {
        return isIndexedVariable;
    }

    @Override
    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<>(2);
        for (Operand o : Arrays.asList(sequenceOp, actionOp)) {
            if (o.getChildExpression() != null) {
                list.add(o);
            }
        }
        return list;
    }

    public Operand getSequenceOp() {
        return sequenceOp;
    }

    public Operand getActionOp() {
        return actionOp;
    }

    public String getVariableName() {
        return variableName == null ? "zz:var" : variableName.getDisplayName();
    }
}
