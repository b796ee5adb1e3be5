// Stand-in for the engine's untyped sequence converter.
package net.sf.saxon.expr;

public class UntypedSequenceConverter extends AtomicSequenceConverter {
    public UntypedSequenceConverter(Expression sequence, net.sf.saxon.type.PlainType requiredItemType) {
        super(sequence, requiredItemType);
    }
}
