// Stand-in for the engine's atomizer.
package net.sf.saxon.expr;

/**
 * makeAtomizer ignores role and always wraps.
 */
public class Atomizer extends UnaryExpression {
    public Atomizer(Expression sequence) {
        super(sequence);
    }

    public static Expression makeAtomizer(Expression sequence, net.sf.saxon.expr.parser.RoleDiagnostic role) {
        return new Atomizer(sequence);
    }
}
