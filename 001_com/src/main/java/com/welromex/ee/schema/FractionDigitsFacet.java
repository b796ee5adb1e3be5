/*
 * Parses and checks the fractionDigits facet of a simple type. The value must be a non-negative
 * integer. Restriction checking compares it with the integer primitive, with totalDigits on the
 * same type, and with fractionDigits on a user-defined base.
 */
package com.welromex.ee.schema;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Capture (and check) the fractionDigits setting within the definition of a SimpleType
 */
public class FractionDigitsFacet extends DigitsFacet {

    @Override
    public String getName() {
        return "fractionDigits";
    }

    @Override
    public void setValue(String value) throws SchemaException {
        int val;
        try {
            val = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of fractionDigits must be an integer");
        }
        // Zero is accepted, and "2" is stored as 2. "-1" fails here, and "1.5" already failed in
        // parseInt, both with a SchemaException.
        if (val < 0) {
            throw new SchemaException("Value of fractionDigits must not be negative");
        }
        setNumericValue(val);
    }

    @Override
    public void checkFacetRestriction(UserSimpleType pst, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {

        super.checkFacetRestriction(pst, base, compiler);
        // Only an integer primitive forces zero; any other primitive goes straight on to the
        // remaining checks.
        int primitive = ((AtomicType)base).getPrimitiveType();
        // xs:integer
        if (primitive == 533) {
            if (this.getNumericValue() != 0) {
                throw new SchemaException("The fractionDigits facet on an integer type must be zero");
            }
        }

        // Looks at totalDigits declared on the type being defined, not on the base. totalDigits 5
        // with fractionDigits 6 fails, while 5 with 5 passes.
        TotalDigitsFacet total = (TotalDigitsFacet) pst.getFacet(TotalDigitsFacet.class);
        if (total != null && total.getNumericValue() < getNumericValue()) {
            throw new SchemaException("The fractionDigits facet exceeds the totalDigits");
        }

        // Built-in bases hold no facet objects, so narrowing is checked only against a
        // user-defined base. With a base value of 3, a value of 4 fails and 2 passes the first
        // test.
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            DigitsFacet f = (DigitsFacet) ubase.getFacet(FractionDigitsFacet.class);
            if (f != null) {
                if (this.getNumericValue() > f.getNumericValue()) {
                    throw new SchemaException("The fractionDigits facet must not exceed the value on the base type");
                }
                // With a fixed base value of 3, only 3 is allowed, so 2 fails here even though it
                // narrows.
                if (f.isFixed() && this.getNumericValue() != f.getNumericValue()) {
                    throw new SchemaException("The fractionDigits facet is fixed in the base type and cannot be varied");
                }
            }
        }
    }
}
