// Stand-in for the engine's block.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class Block extends Instruction {
    private final Expression[] children;

    public Block(Expression[] children) {
        this.children = children;
    }

    public static Expression makeBlock(java.util.List<Expression> list) {
        // An empty list yields an empty Block here; Saxon returns an empty-sequence literal
        // instead.
        if (list.size() == 1) {
            return list.get(0);
        }
        return new Block(list.toArray(new Expression[0]));
    }

    public net.sf.saxon.expr.Operand[] getOperanda() {
        net.sf.saxon.expr.Operand[] result = new net.sf.saxon.expr.Operand[children.length];
        for (int i = 0; i < children.length; i++) {
            result[i] = new net.sf.saxon.expr.Operand(this, children[i]);
        }
        return result;
    }
}
