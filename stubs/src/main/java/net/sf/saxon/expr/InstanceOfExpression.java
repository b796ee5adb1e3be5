// Stand-in for the engine's instance of expression.
package net.sf.saxon.expr;

public class InstanceOfExpression extends UnaryExpression {
    private final net.sf.saxon.value.SequenceType targetType;

    public InstanceOfExpression(Expression source, net.sf.saxon.value.SequenceType target) {
        super(source);
        this.targetType = target;
    }

    public net.sf.saxon.value.SequenceType getRequiredType() {
        return targetType;
    }

    public net.sf.saxon.type.ItemType getRequiredItemType() {
        return targetType.getPrimaryType();
    }

    public int getRequiredCardinality() {
        return targetType.getCardinality();
    }
}
