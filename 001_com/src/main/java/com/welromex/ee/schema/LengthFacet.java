package com.welromex.ee.schema;

import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Facet corresponding to a "length" element in the schema document for a simple type.
 */
public class LengthFacet extends LengthRangeFacet {

    /**
     * Get the name of the facet (for use in diagnostics)
     *
     * @return the facet name
     */
    @Override
    public String getName() {
        // Name used in diagnostics and by LengthRangeFacet in messages and in the "class" property
        // of the facet function.
        return "length";
    }

    /**
     * Check the internal consistency of the facet definition
     *
     * @param type     the type that registered this facet, whose base type is to be checked
     * @param base     the base type
     * @param compiler the schema builder
     * @throws net.sf.saxon.type.SchemaException
     *          in the event of a static type error
     * @throws net.sf.saxon.type.ValidationException
     *          in the event of a run-time validation error
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType) base;
            Facet baseFacet = ubase.getFacet(LengthFacet.class);
            if (baseFacet != null) {
                // A length inherited from the base type must stay exactly the same, for example 5
                // in the base and 5 here.
                if (requiredLength != ((LengthFacet) baseFacet).requiredLength) {
                    throw new SchemaException("In a type derived by restriction, the length facet must not be changed");
                }
            }
            baseFacet = ubase.getFacet(MinLengthFacet.class);
            if (baseFacet != null) {
                // The length must lie inside the base type's range, so base minLength 3 rejects
                // length 2.
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the length facet is shorter than the minLength of the base type");
                }
                if (baseFacet.isFixed()) {
                    if (requiredLength != baseFacet.toLong()) {
                        throw new SchemaException("The minLength facet is fixed in the base type and cannot be varied");
                    }
                }
            }
            baseFacet = ubase.getFacet(MaxLengthFacet.class);
            if (baseFacet != null) {
                if (requiredLength > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the length facet is longer than the maxLength of the base type");
                }
                if (baseFacet.isFixed()) {
                    if (requiredLength != baseFacet.toLong()) {
                        throw new SchemaException("The maxLength facet is fixed in the base type and cannot be varied");
                    }
                }
            }
        }

        // The checks below apply to facets declared on this type itself, as opposed to the
        // base-type checks above.
        Facet minLength = type.getFacet(MinLengthFacet.class);
        if (minLength != null) {
            if (minLength.toLong() > (long) requiredLength) {
                throw new SchemaException("The minLength facet is longer than the length facet");
            }
            // A user-defined type cannot have both length and minLength facets unless some ancestor type
            // has both an equal minLength facet and no length facet.
            long thisMin = minLength.toLong();
            boolean ok = false;
            SchemaType parent = base;
            // Walks up through user-defined ancestors until one has the same minLength and no
            // length facet; the walk stops at the first built-in type.
            while (parent instanceof UserSimpleType) {
                Facet parentMinLength = ((UserSimpleType)parent).getFacet(MinLengthFacet.class);
                if (parentMinLength != null && parentMinLength.toLong() == thisMin &&
                        ((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
                    ok=true;
                    break;
                } else {
                    parent = parent.getBaseType();
                }

            }
            // parent here is the first built-in ancestor reached, so this holds only when that
            // ancestor is a built-in list type.
            if (thisMin == 1 &&  parent instanceof BuiltInListType) {
                // Built-in list types implicitly have a minLength facet of 1, so a minLength of 1 is accepted.
                ok = true;
            }
            if (!ok) {
                throw new SchemaException(
                        "A type cannot have both a length and a minLength facet unless it is derived from a type having the same minLength and no length facet");
            }
        }
        Facet maxLength = type.getFacet(MaxLengthFacet.class);
        if (maxLength != null) {
            if (maxLength.toLong() < (long) requiredLength) {
                throw new SchemaException("The maxLength facet is shorter than the length facet");
            }
            // A user-defined type cannot have both length and maxLength facets unless some ancestor type
            // has both an equal maxLength facet and no length facet.
            long thisMax = maxLength.toLong();
            boolean ok = false;
            SchemaType parent = base;
            // Same ancestor walk as for minLength, but with no built-in list exception, because
            // lists carry no implicit maxLength.
            while (parent instanceof UserSimpleType) {
                Facet parentMaxLength = ((UserSimpleType)parent).getFacet(MaxLengthFacet.class);
                if (parentMaxLength != null && parentMaxLength.toLong() == thisMax &&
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

    }

    /**
     * Test whether a given value conforms to this length facet.
     * Return true if the value is right.
     *
     * @param actualLength in the length of the value being tested
     * @return true if the value passes the facet test, otherwise false
     */

    @Override
    public boolean testLength(int actualLength) {
        // Exact match; a length of 0 accepts only empty values.
        return actualLength == requiredLength;
    }


}
