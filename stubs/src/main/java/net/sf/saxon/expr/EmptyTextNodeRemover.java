// Stand-in for the engine's empty text node remover.
package net.sf.saxon.expr;

public class EmptyTextNodeRemover extends UnaryExpression {
    public EmptyTextNodeRemover(Expression p0) {
        super(p0);
    }
}
