// Stand-in for the engine's atomic sequence converter.
package net.sf.saxon.expr;

public class AtomicSequenceConverter extends UnaryExpression {
    protected net.sf.saxon.type.PlainType requiredItemType;

    public AtomicSequenceConverter(Expression sequence, net.sf.saxon.type.PlainType requiredItemType) {
        super(sequence);
        this.requiredItemType = requiredItemType;
    }

    public net.sf.saxon.type.PlainType getRequiredItemType() {
        return requiredItemType;
    }
}
