// Stand-in for the engine's untyped sequence converter.
package net.sf.saxon.expr;

public class UntypedSequenceConverter extends AtomicSequenceConverter {
    public UntypedSequenceConverter(Expression sequence, net.sf.saxon.type.PlainType requiredItemType) {
        super(sequence, requiredItemType);
    }

    public net.sf.saxon.type.Converter allocateConverter(net.sf.saxon.Configuration config, boolean allowNull) {
        // Always throws here, where Saxon returns a converter from untypedAtomic to the required
        // type.
        throw new UnsupportedOperationException("UntypedSequenceConverter.allocateConverter");
    }

    private net.sf.saxon.type.Converter converter;

    public void setConverter(net.sf.saxon.type.Converter converter) {
        this.converter = converter;
    }
}
