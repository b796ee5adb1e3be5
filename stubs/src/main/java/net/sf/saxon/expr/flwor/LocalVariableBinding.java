// Stand-in for the engine's local variable binding.
package net.sf.saxon.expr.flwor;

import net.sf.saxon.expr.LocalBinding;

public class LocalVariableBinding implements LocalBinding {
    private final net.sf.saxon.om.StructuredQName variableName;
    private final net.sf.saxon.value.SequenceType requiredType;
    private int slotNumber = -999;

    public LocalVariableBinding(net.sf.saxon.om.StructuredQName variableName, net.sf.saxon.value.SequenceType requiredType) {
        this.variableName = variableName;
        this.requiredType = requiredType;
    }

    @Override
    public net.sf.saxon.om.StructuredQName getVariableQName() {
        return variableName;
    }

    @Override
    public net.sf.saxon.value.SequenceType getRequiredType() {
        return requiredType;
    }

    public void setSlotNumber(int nr) {
        this.slotNumber = nr;
    }

    @Override
    public int getLocalSlotNumber() {
        return slotNumber;
    }
}
