package com.welromex.ee.schema;

import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Facet corresponding to a "maxLength" element in the schema document for a simple type.
 */
public class MaxLengthFacet extends LengthRangeFacet {

    /**
     * Get the name of the facet (for use in diagnostics)
     *
     * @return the facet name
     */
    @Override
    public String getName() {
        // Name used in diagnostics.
        return "maxLength";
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
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType) base;
            Facet baseFacet = ubase.getFacet(LengthFacet.class);
            if (baseFacet != null) {
                // When the base fixes a length, maxLength must not be less than it, for example
                // length 4 and maxLength 4 or more.
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet conflicts with the length of the base type");
                }
                // check if the combination length + maxLength is allowed
                boolean ok = false;
                SchemaType parent = base;
                // An ancestor must have the same maxLength and no length facet; otherwise the
                // length and maxLength pair is rejected.
                while (parent instanceof UserSimpleType) {
                    Facet parentMaxLength = ((UserSimpleType)parent).getFacet(MaxLengthFacet.class);
                    if (parentMaxLength != null && parentMaxLength.toLong() == requiredLength &&
                            ((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
                        ok=true;
                        break;
                    } else {
                        parent = parent.getBaseType();
                    }

                }
                if (!ok) {
                    throw new SchemaException(
                            "A type cannot have both a length and a maxLength facet unless it is derived from a type having the same maxLength and no length facet");
                }

            }
            baseFacet = ubase.getFacet(MinLengthFacet.class);
            if (baseFacet != null) {
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet is shorter than the minLength of the base type");
                }
            }
            baseFacet = ubase.getFacet(MaxLengthFacet.class);
            if (baseFacet != null) {
                // A restriction may only shrink maxLength, so base 10 rejects 12.
                if (requiredLength > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet is longer than the maxLength of the base type");
                }
            }
        } else if (base instanceof BuiltInListType) {
            // If we have a list, then the maxLength cannot be zero because the minLength is implicitly 1
            if (requiredLength == 0) {
                throw new SchemaException("In a type derived by restriction from a built-in list type, the maxLength facet"
                        + " cannot be zero because the base type has minLength=1");
            }
        }

    }

    /**
     * Test whether a given value conforms to this maxLength facet.
     * Return true if the value is right.
     *
     * @param actualLength in the length of the value being tested
     * @return true if the value passes the facet test, otherwise false
     */

    @Override
    public boolean testLength(int actualLength) {
        // Inclusive, so a value of exactly the limit is accepted.
        return actualLength <= requiredLength;
    }


}
