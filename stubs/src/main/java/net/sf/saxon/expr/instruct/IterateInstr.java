// Stand-in for the engine's iterate instr.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.ContextSwitchingExpression;

public class IterateInstr extends Instruction implements ContextSwitchingExpression {

    /**
     * Both getters throw in this stub, whereas Saxon returns these operands.
     */
    public net.sf.saxon.expr.Expression getInitiallyExp() {
        throw new UnsupportedOperationException("IterateInstr.getInitiallyExp");
    }

    public net.sf.saxon.expr.Expression getOnCompletion() {
        throw new UnsupportedOperationException("IterateInstr.getOnCompletion");
    }
}
