// Stand-in for the engine's singleton atomizer.
package net.sf.saxon.expr;

public class SingletonAtomizer extends UnaryExpression {
    public SingletonAtomizer(Expression sequence) {
        super(sequence);
    }
}
