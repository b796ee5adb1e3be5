package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * An abstract representation of a facet, as used in a simple type definition
 */

public abstract class Facet {

    private boolean fixed = false;
    private String message = null;

    /**
     * Set whether this facet is fixed
     *
     * @param fixed true if the facet is fixed
     */

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Ask whether this facet is fixed
     *
     * @return true if the facet is fixed
     */

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Facet kinds that only annotate a type rather than restrict its value space can return false
     * here; the base class treats every facet as constraining.
     */
    public boolean isConstraining() {
        return true;
    }

    /**
     * Set the custom error message for the facet
     *
     * @param message the custom error message
     */

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get the custom error message for the facet
     *
     * @return the custom error message
     */

    public String getMessage() {
        return message;
    }


    public abstract String getName();

    /**
     * Builds the validation-rule name from the facet name, so "maxLength" gives
     * "cvc-maxLength-valid".
     */
    public String getConstraintName() {
        return "cvc-" + getName() + "-valid";
    }

    /**
     * Get the value to be used for the facet
     *
     * @return the value to be used.
     */

    public abstract UnicodeString getValue();

    /**
     * Get the value of the facet as an integer: only valid for numeric facets such as length, minLength, maxLength,
     * etc. The implementation returns the value by parsing the string representation
     *
     * @return the value as an integer
     * @throws NumberFormatException if the value is not an integer
     */

    public long toLong() throws NumberFormatException {
        // Only meaningful for integer-valued facets; a non-integer value such as a pattern string
        // throws NumberFormatException rather than returning a default.
        return Long.parseLong(getValue().toString());
    }

    /**
     * Check that this facet is consistent with the base type and with any other facets of
     * the same type
     *
     * @param pst  the simple type being defined
     * @param base the base simple type being derived
     * @param compiler the schema compiler
     * @throws SchemaException if the facet is not consistent
     * @throws ValidationException if a value is invalid
     */

    public void checkFacetRestriction(UserSimpleType pst, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        // no action
    }

    /**
     * Determine whether this facet is newly introduced as a constraint (or if it is being
     * overridden from a base type). If it is newly introduced, then validation of its value
     * needs to check it is consistent with the supertype's value.
     *
     * @param base the base simple type
     * @return true if the facet is newly introduced
     */

    public boolean isNewlyIntroduced(SimpleType base) {
        // Facets are matched by their runtime class, so a base type's facet counts only if it is
        // exactly the same subclass.
        Class thisClass = this.getClass();
        if (base instanceof UserSimpleType) {
            Facet f = ((UserSimpleType)base).getFacet(thisClass);
            // A facet repeated with an unchanged value is treated as inherited, not new, so no
            // consistency check against the base is needed for it.
            return f == null || !this.getValue().equals(f.getValue());
        } else {
            // Types that are not user-defined are never searched for facets, so any facet on a
            // restriction of them counts as new.
            return true;
        }
    }

    /**
     * Test the value against a supplied Atomic Value.
     * Note: Length facet is a special case, and therefore is not implemented here
     *
     *
     * @param value the value to be tested
     * @return true if the test is passed, false if it fails
     */

    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Test this facet against a List Value.
     *
     * @param value the value to be tested (not null)
     * @return true if the test succeeds
     */

    public boolean testListValue(AtomicSequence value) {
        // Facets that apply to list types must override this; the default rejects list values
        // outright rather than answering false.
        throw new UnsupportedOperationException("The " + getName() + " facet is not applicable to list values");
    }

    /**
     * Test the value of this facet against a supplied Length Value.
     * Note: Length facet is a special case, and is the only 'testXXX' method
     * that is not abstract.  The exception to this rule is the List facet, which
     * reuses this method.
     *
     * @param length the value to be tested
     * @return true if the test is passed, false if it fails
     */

    public boolean testLength(int length) {
        // The default accepts any length, so facets that do not constrain length never reject a
        // value here.
        return true;
    }

    /**
     * Get the whitespace facet value: this is defined on all types because it may be applied
     * to a union type.
     *
     * @return the value of the whitespace facet
     */

    public int getWhitespaceAction() {
        // Zero is returned by every facet except one that overrides it, which lets union types
        // query any facet.
        return 0;
    }

    /**
     * Serialize this facet
     *
     * @param serializer the schema model serializer
     * @throws XPathException if serialization fails
     */

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getName());
        // A facet without a value cannot be written out; this fails fast after the start element
        // has already been emitted.
        if (getValue() == null) {
            throw new NullPointerException("*** Facet " + getName() + " has no value");
        }
        serializer.emitAttribute("value", getValue().toString());
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        if (message != null) {
            serializer.emitAttribute("message", message);
        }
        // Flags are written only for pattern facets, and an empty flags string is omitted so it is
        // not emitted as an attribute.
        if (this instanceof PatternFacet) {
            String flags = ((PatternFacet)this).getFlags();
            if (flags != null && !flags.isEmpty()) {
                serializer.emitAttribute("flags", flags);
            }
        }
        serializer.endElement();
    }

    public static boolean isFacetName(String name, int xsdVersion) {
        // The assertion and explicitTimezone facets are recognised only when the XSD version is
        // 11; all other names are accepted for any version.
        return ("assertion".equals(name) && xsdVersion == 11) ||
                "enumeration".equals(name) ||
                "length".equals(name) ||
                "pattern".equals(name) ||
                "maxExclusive".equals(name) ||
                "minExclusive".equals(name) ||
                "maxInclusive".equals(name) ||
                "minInclusive".equals(name) ||
                "maxLength".equals(name) ||
                "minLength".equals(name) ||
                "maxScale".equals(name) ||
                "minScale".equals(name) ||
                "whiteSpace".equals(name) ||
                "totalDigits".equals(name) ||
                "fractionDigits".equals(name) ||
                ("explicitTimezone".equals(name) && xsdVersion == 11);
    }

    public abstract FunctionItem getFacetAsFunctionItem();

    /**
     * Accepts "order" and "distinct" in addition to the names accepted by isFacetName, so callers
     * that filter first with isFacetName never reach those cases.
     */
    public static Facet makeFacet(String name, String value, EnterpriseConfiguration config, NamespaceResolver resolver) throws SchemaException {
        switch (name) {
            case "pattern": {
                PatternFacet lf = new PatternFacet(config);
                lf.setValue(value);
                return lf;
            }
            case "enumeration": {
                EnumerationFacet ef = new EnumerationFacet();
                ef.setValue(value);
                // An enumeration keeps the namespace resolver so that QName-valued enumeration
                // values can be resolved later; no other facet receives it.
                ef.setNamespaceContext(resolver);
                return ef;
            }
            case "length": {
                LengthFacet lf = new LengthFacet();
                lf.setValue(value);
                return lf;
            }
            case "minLength": {
                MinLengthFacet lf = new MinLengthFacet();
                lf.setValue(value);
                return lf;
            }
            case "maxLength": {
                MaxLengthFacet lf = new MaxLengthFacet();
                lf.setValue(value);
                return lf;
            }
            case "minInclusive": {
                ValueRangeFacet vrf = new MinInclusiveFacet();
                vrf.setValue(value);
                return vrf;
            }
            case "maxInclusive": {
                ValueRangeFacet vrf = new MaxInclusiveFacet();
                vrf.setValue(value);
                return vrf;
            }
            case "minExclusive": {
                ValueRangeFacet vrf = new MinExclusiveFacet();
                vrf.setValue(value);
                return vrf;
            }
            case "maxExclusive": {
                ValueRangeFacet vrf = new MaxExclusiveFacet();
                vrf.setValue(value);
                return vrf;
            }
            case "totalDigits": {
                DigitsFacet df = new TotalDigitsFacet();
                df.setValue(value);
                return df;
            }
            case "fractionDigits": {
                DigitsFacet df = new FractionDigitsFacet();
                df.setValue(value);
                return df;
            }
            case "explicitTimezone": {
                ExplicitTimezoneFacet tf = new ExplicitTimezoneFacet();
                tf.setValue(value);
                return tf;
            }
            case "whiteSpace": {
                WhitespaceFacet wf = new WhitespaceFacet();
                wf.setValue(value);
                return wf;
            }
            case "order": {
                OrderFacet of = new OrderFacet();
                of.setValue(value);
                return of;
            }
            case "distinct": {
                DistinctFacet df = new DistinctFacet();
                df.setValue(value);
                return df;
            }
            default:
                // Any name not listed above is rejected as a schema error, not ignored.
                throw new SchemaException("Unknown facet: " + name);
        }
    }

}
