// Stand-in for the engine's converter.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class Converter {
    private ConversionRules conversionRules;
    private NamespaceResolver namespaceResolver;

    public Converter() {
    }

    public Converter(ConversionRules rules) {
        this.conversionRules = rules;
    }

    public ConversionRules getConversionRules() {
        return conversionRules;
    }

    public Converter setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
        return this;
    }

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Throws here; Saxon's converters return the converted value or a ValidationFailure.
     */
    public ConversionResult convert(AtomicValue input) {
        throw new UnsupportedOperationException("Converter.convert");
    }

    public static AtomicValue convert(AtomicValue value, AtomicType targetType, ConversionRules rules)
            throws XPathException {
        throw new UnsupportedOperationException("Converter.convert");
    }

    public static class DownCastingConverter extends Converter {
        private final AtomicType newType;

        /**
         * Only keeps the target type; its inherited convert still throws.
         */
        public DownCastingConverter(AtomicType annotation, ConversionRules rules) {
            super(rules);
            this.newType = annotation;
        }

        public AtomicType getTargetType() {
            return newType;
        }
    }
}
