package com.welromex.ee.schema;

import java.math.BigInteger;

import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;

/**
 * Facet corresponding to a "minExclusive" element in the schema document for a simple type.
 */
public class MinExclusiveFacet extends ValueRangeFacet {

    /**
     * Get the name of the facet (for use in diagnostics)
     *
     * @return the facet name
     */
    @Override
    public String getName() {
        // Name used in diagnostics.
        return "minExclusive";
    }

    /**
     * Determine whether the result of comparing the value being tested with the required value
     * satisfies this facet.
     *
     * @param comparisonResult the result of comparing (value1, value2) where value1 is the value being tested,
     *                         and value2 is the required value as defined in the facet.
     * @return true if this value is positive
     */

    @Override
    protected boolean testComparisonOK(int comparisonResult) {
        // Strict greater-than, so the facet value itself is rejected.
        return comparisonResult > 0;
    }

    /**
     * Check the internal consistency of the facet definition
     *
     * @param type     the type that registered this facet, whose base type is to be checked
     * @param base     the base type
     * @param compiler the schema builder
     * @throws SchemaException  in the event of a static type error
     * @throws ValidationException in the event of a run-time validation error
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        super.checkFacetRestriction(type, base, compiler);
        // Both min facets may coexist only when at least one is inherited.
        if (isNewlyIntroduced(base)) {
            Facet other = type.getFacet(MinInclusiveFacet.class);
            if (other != null && other.isNewlyIntroduced(base)) {
                throw new SchemaException("Cannot specify both minExclusive and minInclusive facets on the same type");
            }
        }

        // The value must be less than the maxInclusive facet of the base type, or for a built-in
        // base type, the value plus one must lie within the range of that type.

        if (base instanceof UserSimpleType) {
            ValueRangeFacet max = (ValueRangeFacet) ((UserSimpleType) base).getFacet(MaxInclusiveFacet.class);
            if (max != null) {
                // Equality fails, since minExclusive 5 with maxInclusive 5 admits nothing.
                if (SimpleTypeComparison.getInstance().compareItems(requiredValue, max.requiredValue) >= 0) {
                    throw new SchemaException("The value of the minExclusive facet is greater than or equal to the maxInclusive facet of the base type");
                }
            }
        } else {
            BuiltInAtomicType bbase = (BuiltInAtomicType) base;
            boolean ok = true;
            if (requiredValue instanceof Int64Value) {
                // For example minExclusive 255 on xs:unsignedByte gives 256, which is out of
                // range, so it is rejected; the base cast assumes a built-in atomic type.
                long v = ((Int64Value) requiredValue).longValue() + 1L;
                ok = IntegerValue.checkRange(v, bbase);
            } else if (requiredValue instanceof BigIntegerValue) {
                // BigInteger avoids overflow when the facet exceeds long.
                BigInteger v = ((BigIntegerValue) requiredValue).asBigInteger().add(BigInteger.ONE);
                ok = IntegerValue.checkBigRange(v, bbase);
            }
            if (!ok) {
                throw new SchemaException("The value of the minExclusive facet is greater than or equal to the maxInclusive of the built-in base type");
            }
        }

    }


}
