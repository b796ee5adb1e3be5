// Stand-in for the engine's reference to a local variable.
package net.sf.saxon.expr;

public class LocalVariableReference extends VariableReference {

    private int slotNumber = -999;

    public LocalVariableReference(LocalBinding binding) {
        super(binding);
    }

    public LocalVariableReference(net.sf.saxon.om.StructuredQName name) {
        super(name);
    }

    @Override
    public LocalBinding getBinding() {
        return (LocalBinding) binding;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public int getSlotNumber() {
        return slotNumber;
    }
}
