// Stand-in for the engine's atomizer.
package net.sf.saxon.expr;

public class Atomizer extends UnaryExpression {
    public Atomizer(Expression sequence) {
        super(sequence);
    }
}
