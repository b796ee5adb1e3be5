// Stand-in for the engine's run-time check wrapped around an expression (ItemChecker).
package net.sf.saxon.expr;

public class ItemChecker extends UnaryExpression {
    private net.sf.saxon.type.ItemType requiredItemType;
    private java.util.function.Supplier<net.sf.saxon.expr.parser.RoleDiagnostic> role;

    public ItemChecker(Expression base) {
        super(base);
    }

    public ItemChecker(Expression sequence, net.sf.saxon.type.ItemType itemType,
                       java.util.function.Supplier<net.sf.saxon.expr.parser.RoleDiagnostic> role) {
        super(sequence);
        this.requiredItemType = itemType;
        this.role = role;
    }

    public net.sf.saxon.type.ItemType getRequiredType() {
        return requiredItemType;
    }

    private net.sf.saxon.expr.parser.RoleDiagnostic roleLocator;

    /**
     * Returns a field never assigned here, so always null; Saxon obtains it from the role
     * supplier.
     */
    public net.sf.saxon.expr.parser.RoleDiagnostic getRoleLocator() {
        return roleLocator;
    }
}
