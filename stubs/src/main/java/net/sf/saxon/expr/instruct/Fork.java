// Stand-in for the engine's fork.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class Fork extends Instruction {
    private final Expression[] prongs;

    public Fork(Expression[] prongs) {
        this.prongs = prongs;
    }

    public int getSize() {
        return prongs.length;
    }

    @Override
    public Iterable<net.sf.saxon.expr.Operand> operands() {
        java.util.List<net.sf.saxon.expr.Operand> list = new java.util.ArrayList<>();
        for (Expression prong : prongs) {
            list.add(new net.sf.saxon.expr.Operand(this, prong));
        }
        return list;
    }
}
