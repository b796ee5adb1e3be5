// Stand-in for the engine's instruction.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public abstract class Instruction extends Expression {

    private boolean isInstruction = true;

    public boolean isInstruction() {
        return isInstruction;
    }

    public void setInstruction(boolean inst) {
        this.isInstruction = inst;
    }
}
