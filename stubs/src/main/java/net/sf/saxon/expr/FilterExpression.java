// Stand-in for the engine's filter expression E[P].
package net.sf.saxon.expr;

public class FilterExpression extends BinaryExpression implements ContextSwitchingExpression {
    private boolean doNotIndex;

    public FilterExpression(Expression base, Expression filter) {
        super(base, filter);
    }

    @Override
    public Expression getSelectExpression() {
        return getLhsExpression();
    }

    @Override
    public Expression getActionExpression() {
        return getRhsExpression();
    }

    public Expression getFilter() {
        return getRhsExpression();
    }

    public void disableIndexing() {
        doNotIndex = true;
    }

    public static final OperandRole FILTER_PREDICATE = new OperandRole(
            OperandRole.USES_NEW_FOCUS | OperandRole.HIGHER_ORDER, OperandUsage.INSPECTION, net.sf.saxon.value.SequenceType.ANY_SEQUENCE);

    public Expression getBase() {
        return getLhsExpression();
    }

    /**
     * Never set here, so always false, unlike Saxon, which sets it during type-checking when the
     * predicate is positional.
     */
    private boolean filterIsPositional;

    public boolean isFilterIsPositional() {
        return filterIsPositional;
    }

    public boolean isPositional(net.sf.saxon.type.TypeHierarchy th) {
        throw new UnsupportedOperationException("FilterExpression.isPositional");
    }

    public void restoreParentPointers() {
        for (Operand o : operands()) {
            if (o.getChildExpression() != null) {
                o.getChildExpression().setParentExpression(this);
            }
        }
    }
}
