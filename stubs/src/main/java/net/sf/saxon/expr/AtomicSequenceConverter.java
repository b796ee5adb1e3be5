// Stand-in for the engine's atomic sequence converter.
package net.sf.saxon.expr;

/**
 * allocateConverterStatically is empty, so getConverter gives null unless a subclass sets
 * converter, and mapItem always throws UnsupportedOperationException.
 */
public class AtomicSequenceConverter extends UnaryExpression {
    protected net.sf.saxon.type.PlainType requiredItemType;

    public AtomicSequenceConverter(Expression sequence, net.sf.saxon.type.PlainType requiredItemType) {
        super(sequence);
        this.requiredItemType = requiredItemType;
    }

    public net.sf.saxon.type.PlainType getRequiredItemType() {
        return requiredItemType;
    }

    public void allocateConverterStatically(net.sf.saxon.Configuration config, boolean allowNull) {
    }

    protected net.sf.saxon.type.Converter converter;

    public net.sf.saxon.type.Converter getConverter() {
        return converter;
    }

    public static class AtomicSequenceMappingFunction implements ItemMappingFunction {
        private net.sf.saxon.type.Converter converter;

        public void setConverter(net.sf.saxon.type.Converter converter) {
            this.converter = converter;
        }

        @Override
        public net.sf.saxon.om.Item mapItem(net.sf.saxon.om.Item item) throws net.sf.saxon.trans.XPathException {
            throw new UnsupportedOperationException("AtomicSequenceConverter.AtomicSequenceMappingFunction.mapItem");
        }
    }
}
