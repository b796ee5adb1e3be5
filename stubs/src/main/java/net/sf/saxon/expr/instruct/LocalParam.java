// Stand-in for the engine's local param.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.LocalBinding;

public class LocalParam extends Instruction implements LocalBinding {
    private int slotNumber = -1;

    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slot) {
        this.slotNumber = slot;
    }

    @Override
    public int getLocalSlotNumber() {
        return slotNumber;
    }
}
