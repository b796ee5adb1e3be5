package com.welromex.ee.schema;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

public class EnumerationFacet extends Facet
{

    private UnicodeString value;
    private AtomicSequence typedValue;
    /**
     * Set only through setNamespaceContext; it is required for QName or NOTATION base types to
     * resolve prefixes.
     */
    NamespaceResolver namespaceContext = null;

    /**
     * Get the name of the facet
     * @return the name of the facet, for example minLength
     */

    public String getName() {
        return "enumeration";
    }

    /**
     * Get the value of the facet
     * @return the value of the facet
     */

    public UnicodeString getValue() {
        return value;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setValue(String value) {
        this.value = StringView.of(value).tidy();
    }

    /**
     * Return the value as a typed value
     *
     * @param type the base type of the facet
     * @param rules the conversion rules to use
     * @return the value, as a typed value
     * @throws MissingComponentException if the base type is missing
     */

    public AtomicSequence getTypedValue(SimpleType type, ConversionRules rules) throws SchemaException, MissingComponentException {
        // The typed value is cached after the first success, so later calls ignore the type and
        // rules passed in.
        if (typedValue != null) {
            return typedValue;
        }
        try {
            typedValue = type.getTypedValue(getValue(), namespaceContext, rules);
            return typedValue;
        } catch (XPathException e) {
            throw new SchemaException(e);
        }

    }

    /**
     * Check that the facet is a valid restriction of the base type
     *
     * @param type to the simple type being checked
     * @param baseType the base type of the facet
     * @param compiler compiler in use (gives access to error reporting and smodel)
     * @throws MissingComponentException if component resolution is incomplete
     * @throws SchemaException if this facet is not a valid restriction of the baseType
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType baseType, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        ConversionRules rules = type.getConfiguration().getConversionRules();
        // Copied so that adding this schema's notation set does not change the configuration's
        // shared rules.
        rules = rules.copy();
        rules.setNotationSet(compiler.getPreparedSchema());
        if (baseType instanceof UserAtomicType) {
            // Conversion here only checks that the value is legal for the base type; a failure
            // surfaces as SchemaException.
            getTypedValue(baseType, rules);     // for validation only
        } else {
            // Without a namespace context, a QName value cannot be checked, so this is reported as
            // an error.
            if (namespaceContext == null && baseType.isNamespaceSensitive()) {
                throw new SchemaException("No namespace context available for checking enumeration QName");
            }
            ValidationFailure err = baseType.validateContent(getValue(), namespaceContext, rules);
            if (err != null) {
                throw new SchemaException("Enumeration value " + Err.wrap(value) + " is not permitted by the base type " +
                                                    baseType.getDescription() + ": " + err.getMessage());
            }
        }


    }

    public void setNamespaceContext(NamespaceResolver map) {
        this.namespaceContext = map;
    }

    /**
     * Always true: individual enumeration values are tested by EnumerationFacetSet.
     */
    public boolean testAtomicValue(AtomicValue value) {
        return true;
    }

    /**
     * Get an XDM representation of this facet as a function item, suitable for use by instance-of
     * testing to check a value against a facet
     * @return the function item, which will always take a single string argument as input (the facet name),
     * and return the value of the facet. For example calling the item as a function with arguments ("class")
     * will return a string such as "maxInclusive".
     */
    @Override
    public FunctionItem getFacetAsFunctionItem() {
        throw new UnsupportedOperationException();
    }
}
