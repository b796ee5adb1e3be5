package com.welromex.ee.schema;

import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Facet corresponding to a "minLength" element in the schema document for a simple type.
 */
public class MinLengthFacet extends LengthRangeFacet {

    /**
     * Get the name of the facet (for use in diagnostics)
     *
     * @return the facet name
     */
    @Override
    public String getName() {
        // Name used in diagnostics.
        return "minLength";
    }

    /**
     * Check the given facet for internal consistency
     *
     * @param type     the type being restricted
     * @param base     the base type, after any restrictions have been applied
     * @param compiler the schema builder
     * @throws net.sf.saxon.type.SchemaException
     *          if the facets for this type are not internally consistent
     * @throws net.sf.saxon.type.ValidationException
     *          if validation against the facet values fails
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        Facet max = type.getFacet(MaxLengthFacet.class);
        // This runs on every type, before the base-type checks; for example minLength 5 with
        // maxLength 3 fails.
        if (max != null && max.toLong() < (long) requiredLength) {
            throw new SchemaException("The minLength facet exceeds the maxLength");
        }
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType) base;
            Facet baseFacet = ubase.getFacet(LengthFacet.class);
            if (baseFacet != null) {
                // minLength may not exceed a base length.
                if ((long) requiredLength > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet conflicts with the length of the base type");
                }
                // check if the combination length + minLength is allowed
                boolean ok = false;
                SchemaType parent = base;
                // The ancestor walk finds a type with the same minLength and no length; without
                // one, the combination is rejected.
                while (parent instanceof UserSimpleType) {
                    Facet parentMinLength = ((UserSimpleType)parent).getFacet(MinLengthFacet.class);
                    if (parentMinLength != null && parentMinLength.toLong() == requiredLength &&
                            ((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
                        ok=true;
                        break;
                    } else {
                        parent = parent.getBaseType();
                    }

                }
                if (!ok) {
                    throw new SchemaException(
                            "A type cannot have both a length and a minLength facet unless it is derived from a type having the same minLength and no length facet");
                }

            }
            baseFacet = ubase.getFacet(MinLengthFacet.class);
            if (baseFacet != null) {
                // A restriction may only raise minLength.
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet is shorter than the minLength of the base type");
                }
            }
            baseFacet = ubase.getFacet(MaxLengthFacet.class);
            if (baseFacet != null) {
                // minLength above the base maxLength would admit nothing.
                if (requiredLength > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet is longer than the maxLength of the base type");
                }
            }
        } else if (base instanceof BuiltInListType) {
            // If we have a list, then the minLength cannot be zero because the implicit minLength is 1
            if (requiredLength == 0) {
                throw new SchemaException("In a type derived by restriction from a built-in list type, the minLength facet"
                        + " cannot be zero because the base type has minLength=1");
            }
        }

    }


    /**
     * Test whether a given value conforms to this minLength facet.
     * Return true if the value is right.
     *
     * @param actualLength in the length of the value being tested
     * @return true if the value passes the facet test, otherwise false
     */

    @Override
    public boolean testLength(int actualLength) {
        // Inclusive; minLength 0 accepts everything.
        return actualLength >= requiredLength;
    }


}
