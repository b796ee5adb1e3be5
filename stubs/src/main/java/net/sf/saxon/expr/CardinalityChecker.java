// Stand-in for the engine's run-time check wrapped around an expression (CardinalityChecker).
package net.sf.saxon.expr;

/**
 * makeCardinalityChecker always builds a new wrapper. The one-argument constructor keeps
 * zero-or-more and a null role, so getRoleLocator gives null.
 */
public class CardinalityChecker extends UnaryExpression {
    private int requiredCardinality = StaticProperty.ALLOWS_ZERO_OR_MORE;
    private java.util.function.Supplier<net.sf.saxon.expr.parser.RoleDiagnostic> role;

    public CardinalityChecker(Expression base) {
        super(base);
    }

    private CardinalityChecker(Expression sequence, int cardinality,
                               java.util.function.Supplier<net.sf.saxon.expr.parser.RoleDiagnostic> role) {
        super(sequence);
        this.requiredCardinality = cardinality;
        this.role = role;
    }

    public static Expression makeCardinalityChecker(Expression sequence, int cardinality,
                                                    java.util.function.Supplier<net.sf.saxon.expr.parser.RoleDiagnostic> role) {
        return new CardinalityChecker(sequence, cardinality, role);
    }

    public int getRequiredCardinality() {
        return requiredCardinality;
    }

    public net.sf.saxon.expr.parser.RoleDiagnostic getRoleLocator() {
        return role == null ? null : role.get();
    }
}
