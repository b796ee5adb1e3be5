// Stand-in for the engine's operand: the link from an expression to one of its subexpressions.
package net.sf.saxon.expr;

public class Operand {

    private final Expression parentExpression;
    private Expression childExpression;
    private OperandRole role = OperandRole.SAME_FOCUS_ACTION;

    public Operand(Expression parentExpression, Expression childExpression) {
        this.parentExpression = parentExpression;
        this.childExpression = childExpression;
        if (childExpression != null && parentExpression != null) {
            childExpression.setParentExpression(parentExpression);
        }
    }

    public Operand(Expression parentExpression, Expression childExpression, OperandRole role) {
        this(parentExpression, childExpression);
        this.role = role;
    }

    public Expression getParentExpression() {
        return parentExpression;
    }

    public void setChildExpression(Expression childExpression) {
        this.childExpression = childExpression;
        if (childExpression != null) {
            childExpression.setParentExpression(parentExpression);
        }
    }

    public OperandRole getOperandRole() {
        return role;
    }

    public void setOperandRole(OperandRole role) {
        this.role = role;
    }

    public boolean hasSameFocus() {
        return role.hasSameFocus();
    }

    public OperandUsage getUsage() {
        return role.getUsage();
    }

    public Expression getChildExpression() {
        return childExpression;
    }

    public void setUsage(OperandUsage usage) {
        this.role = new OperandRole(role.getProperties(), usage, role.getRequiredType());
    }

    public static OperandUsage typeDeterminedUsage(net.sf.saxon.type.ItemType type) {
        throw new UnsupportedOperationException("Operand.typeDeterminedUsage");
    }

    public net.sf.saxon.value.SequenceType getRequiredType() {
        return role.getRequiredType();
    }

    public boolean isHigherOrder() {
        return (role.getProperties() & OperandRole.HIGHER_ORDER) != 0;
    }

    public boolean isEvaluatedRepeatedly() {
        return (role.getProperties() & (OperandRole.HIGHER_ORDER | OperandRole.USES_NEW_FOCUS)) != 0;
    }

    /**
     * Discards the expression returned by typeCheck, so a child that type-checking rewrites keeps
     * its old form; Saxon stores the result through setChildExpression, as optimize does here.
     */
    public void typeCheck(net.sf.saxon.expr.parser.ExpressionVisitor visitor,
                          net.sf.saxon.expr.parser.ContextItemStaticInfo contextInfo)
            throws net.sf.saxon.trans.XPathException {
        childExpression.typeCheck(visitor, contextInfo);
    }

    public void optimize(net.sf.saxon.expr.parser.ExpressionVisitor visitor,
                         net.sf.saxon.expr.parser.ContextItemStaticInfo contextInfo)
            throws net.sf.saxon.trans.XPathException {
        setChildExpression(childExpression.optimize(visitor, contextInfo));
    }

    public boolean setsNewFocus() {
        return getOperandRole() != null && getOperandRole().setsNewFocus();
    }

    public boolean hasSpecialFocusRules() {
        return getOperandRole() != null && (getOperandRole().getProperties() & OperandRole.HAS_SPECIAL_FOCUS_RULES) != 0;
    }

    public boolean isInChoiceGroup() {
        return getOperandRole() != null && (getOperandRole().getProperties() & OperandRole.IN_CHOICE_GROUP) != 0;
    }
}
