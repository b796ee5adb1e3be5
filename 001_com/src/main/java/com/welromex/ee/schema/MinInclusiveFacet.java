package com.welromex.ee.schema;

/**
 * Facet corresponding to a "minInclusive" element in the schema document for a simple type.
 */
public class MinInclusiveFacet extends ValueRangeFacet {

    /**
     * Get the name of the facet (for use in diagnostics)
     *
     * @return the facet name
     */
    @Override
    public String getName() {
        // Name used in diagnostics.
        return "minInclusive";
    }

    /**
     * Determine whether the result of comparing the value being tested with the required value
     * satisfies this facet, that is, whether (value &gt;= requiredValue).
     *
     * @param comparisonResult the result of comparing (value1, value2) where value1 is the value being tested,
     *                         and value2 is the required value as defined in the facet.
     * @return true if this value is zero or positive
     */

    @Override
    protected boolean testComparisonOK(int comparisonResult) {
        // Equality passes, so the facet value itself is allowed.
        return comparisonResult >= 0;
    }

    // we don't need to check for consistency with a minExclusive facet because a type can't have both

}
