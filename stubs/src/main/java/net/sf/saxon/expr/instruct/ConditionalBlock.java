// Stand-in for the engine's conditional block.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class ConditionalBlock extends Instruction {
    private final Expression[] children;

    public ConditionalBlock(Expression[] children) {
        this.children = children;
    }

    public Expression getChildExpression(int n) {
        return children[n];
    }

    public int size() {
        return children.length;
    }
}
