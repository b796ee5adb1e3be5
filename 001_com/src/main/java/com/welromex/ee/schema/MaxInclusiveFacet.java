package com.welromex.ee.schema;

import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Facet corresponding to a "maxInclusive" element in the schema document for a simple type.
 */
public class MaxInclusiveFacet extends ValueRangeFacet {

    /**
     * Get the name of the facet (for use in diagnostics)
     *
     * @return the facet name
     */
    @Override
    public String getName() {
        // Name used in diagnostics.
        return "maxInclusive";
    }

    /**
     * Determine whether the result of comparing the value being tested with the required value
     * satisfies this facet, that is, whether (value &lt;= requiredValue).
     *
     * @param comparisonResult the result of comparing (value1, value2) where value1 is the value being tested,
     *                         and value2 is the required value as defined in the facet.
     * @return true if this value is zero or negative
     */

    @Override
    protected boolean testComparisonOK(int comparisonResult) {
        // Equality passes, so the facet value itself is allowed.
        return comparisonResult <= 0;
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
        ValueRangeFacet min = (ValueRangeFacet) type.getFacet(MinExclusiveFacet.class);
        if (min != null) {
            min.convertToTargetType(base, type.getConfiguration());
            if (SimpleTypeComparison.getInstance().compareItems(requiredValue, min.requiredValue) <= 0) {
                throw new SchemaException("maxInclusive facet is less than or equal to minExclusive");
            }
        }
        min = (ValueRangeFacet) type.getFacet(MinInclusiveFacet.class);
        if (min != null) {
            min.convertToTargetType(base, type.getConfiguration());
            // Equality is allowed here, for example maxInclusive 5 with minInclusive 5 admits the
            // single value 5, even though the message says "or equal".
            if (SimpleTypeComparison.getInstance().compareItems(requiredValue, min.requiredValue) < 0) {
                throw new SchemaException("maxInclusive facet is less than or equal to minInclusive");
            }
        }

        // The test against the minimum value facets of the base type is left to run-time.

    }


}
