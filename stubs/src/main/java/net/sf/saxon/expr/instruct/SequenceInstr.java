// Stand-in for the engine's sequence instr.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class SequenceInstr extends Instruction {
    private final Expression base;

    public SequenceInstr(Expression base) {
        this.base = base;
    }

    public Expression getBaseExpression() {
        return base;
    }
}
