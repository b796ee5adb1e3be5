package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

public class TotalDigitsFacet extends DigitsFacet {
    public TotalDigitsFacet() {
    }

    /**
     * Get the name of the facet, for example "minLength"
     * @return the local name of the facet
     */

    @Override
    public String getName() {
        return "totalDigits";
    }

    /**
     * Set the value of the facet
     * @param value the value of the facet, as specified by the facet="value" attribute in the facet element in the
     * schema. The value must be an integer greater than zero
     * @throws net.sf.saxon.type.SchemaException if the value is invalid
     */
    @Override
    public void setValue(String value) throws SchemaException {
        // The value must parse as an int that is at least 1. For example, "0" and "-3" are
        // rejected, and so is "1.5".
        int val;
        try {
            val = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of " + getName() + " facet must be an integer");
        }
        if (val <= 0) {
            throw new SchemaException("Value of totalDigits must be greater than zero");
        }
        setNumericValue(val);
    }

    /**
     * Check that this facet is compatible with other facets, when used to derive
     * a given type
     * @param type     the type which the facet restricts
     * @param base     the base type from which the new type is derived
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException
     * if the facet is not allowed on this base type
     * @throws net.sf.saxon.type.ValidationException
     * if value of this facet is not compatible with other facets
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        // A derived type may lower the base type's totalDigits but never raise it. If the base
        // facet is fixed, the value must stay exactly the same.
        super.checkFacetRestriction(type, base, compiler);
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            DigitsFacet f = (DigitsFacet)ubase.getFacet(TotalDigitsFacet.class);
            if (f != null) {
                if (getNumericValue() > f.getNumericValue()) {
                    throw new SchemaException("The totalDigits facet must not exceed the value on the base type");
                }
                if (f.isFixed() && getNumericValue() != f.getNumericValue()) {
                    throw new SchemaException("The totalDigits facet is fixed in the base type and cannot be varied");
                }
            }
        }
    }
}
