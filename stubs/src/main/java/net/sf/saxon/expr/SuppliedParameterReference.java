// Stand-in for the engine's reference to a parameter supplied by the caller, held in a slot.
package net.sf.saxon.expr;

public class SuppliedParameterReference extends Expression {

    private final int slotNumber;

    public SuppliedParameterReference(int slot) {
        this.slotNumber = slot;
    }

    public int getSlotNumber() {
        return slotNumber;
    }
}
