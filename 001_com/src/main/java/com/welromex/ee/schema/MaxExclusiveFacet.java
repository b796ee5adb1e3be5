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
 * Facet corresponding to a "maxExclusive" element in the schema document for a simple type.
 */
public class MaxExclusiveFacet extends ValueRangeFacet {

    /**
     * Get the name of the facet (for use in diagnostics)
     *
     * @return the facet name
     */
    @Override
    public String getName() {
        // Name used in diagnostics.
        return "maxExclusive";
    }

    /**
     * Determine whether the result of comparing the value being tested with the required value
     * satisfies this facet.
     *
     * @param comparisonResult the result of comparing (value1, value2) where value1 is the value being
     *                         tested, and value2 is the required value as defined in the facet.
     * @return true if this value is negative
     */

    @Override
    protected boolean testComparisonOK(int comparisonResult) {
        // Strict less-than, so the facet value itself is rejected.
        return comparisonResult < 0;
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
        // Both max facets may coexist only when at least one of them is inherited from the base
        // type.
        if (isNewlyIntroduced(base)) {
            Facet other = type.getFacet(MaxInclusiveFacet.class);
            if (other != null && other.isNewlyIntroduced(base)) {
                throw new SchemaException("Cannot specify both maxExclusive and maxInclusive facets on the same type");
            }
        }
        ValueRangeFacet min = (ValueRangeFacet) type.getFacet(MinExclusiveFacet.class);
        if (min != null) {
            // The min facet is converted to the base type first so that compareItems compares like
            // values.
            min.convertToTargetType(base, type.getConfiguration());
            // Equal bounds leave no valid value, for example maxExclusive 5 with minExclusive 5.
            if (SimpleTypeComparison.getInstance().compareItems(requiredValue, min.requiredValue) <= 0) {
                throw new SchemaException("maxExclusive facet is less than or equal to minExclusive");
            }
        }
        min = (ValueRangeFacet) type.getFacet(MinInclusiveFacet.class);
        if (min != null) {
            min.convertToTargetType(base, type.getConfiguration());
            if (SimpleTypeComparison.getInstance().compareItems(requiredValue, min.requiredValue) <= 0) {
                // Equality fails too: maxExclusive 5 with minInclusive 5 admits nothing.
                throw new SchemaException("maxExclusive facet is less than or equal to minInclusive");
            }
        }

        // The value must be greater than the minInclusive facet of the base type, or for a built-in
        // base type, the value minus one must lie within the range of that type.

        if (base instanceof UserSimpleType) {
            min = (ValueRangeFacet) ((UserSimpleType) base).getFacet(MinInclusiveFacet.class);
            if (min != null) {
                if (SimpleTypeComparison.getInstance().compareItems(requiredValue, min.requiredValue) <= 0) {
                    throw new SchemaException("The value of the maxExclusive facet is less than or equal to the minInclusive facet of the base type");
                }
            }
        } else {
            // The cast assumes every non-user base type reaching here is a built-in atomic type.
            BuiltInAtomicType bbase = (BuiltInAtomicType) base;
            boolean ok = true;
            if (requiredValue instanceof Int64Value) {
                // For example maxExclusive 0 on xs:nonNegativeInteger gives -1, which is out of
                // range, so it is rejected; non-integer values skip this check.
                long v = ((Int64Value) requiredValue).longValue() - 1L;
                ok = IntegerValue.checkRange(v, bbase);
            } else if (requiredValue instanceof BigIntegerValue) {
                // BigInteger arithmetic handles values beyond long; subtracting one has no
                // overflow to worry about.
                BigInteger v = ((BigIntegerValue) requiredValue).asBigInteger().subtract(BigInteger.ONE);
                ok = IntegerValue.checkBigRange(v, bbase);
            }
            if (!ok) {
                throw new SchemaException("The value of the maxExclusive facet is less than or equal to the minInclusive of the built-in base type");
            }
        }


    }


}
