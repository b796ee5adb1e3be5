package com.welromex.ee.schema;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * The saxon:order facet - a new kind of facet introduced by Saxon. It applies to list types, and
 * requires the list to be ascending or descending.
 *
 */
public class OrderFacet extends Facet {

    private boolean ascending;

    public String getName() {
        return "order";
    }

    public UnicodeString getValue() {
        // Only the two words accepted by setValue can be produced, so getValue and setValue
        // round-trip.
        String base = ascending ? "ascending" : "descending";
        return BMPString.of(base);
    }

    public void setValue(String value) throws SchemaException {
        switch (value) {
            case "ascending":
                ascending = true;
                break;
            case "descending":
                ascending = false;
                break;
            default:
                // Matching is exact and case-sensitive; any other spelling is rejected.
                throw new SchemaException("Value of saxon:order facet must be ascending or descending");
        }
    }

    /**
     * Check that the facet is allowed on this type. The order facet is allowed only on list types,
     * and cannot be varied in a restricted type.
     *
     * @param type The type to be checked
     * @param base the base type from which it is derived (for a base type, the type itself). The method
     *             makes no check that this is the actual base type.
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        // The facet is legal only when the base is a list type, user-defined or built-in; on any
        // other base it is an error even if no order facet exists there.
        if (base.isListType()) {
            OrderFacet baseFacet = base instanceof UserListType
                    ? (OrderFacet) ((UserListType) base).getFacet(OrderFacet.class) : null;
            if (baseFacet != null) {
                // A restriction may repeat the base's order facet but never reverse it; if the
                // base has none, either order is allowed.
                if (baseFacet.ascending != ascending) {
                    throw new SchemaException("The saxon:order facet cannot be varied in a restricted type");
                }
            }
        } else {
            throw new SchemaException("The saxon:order facet is allowed only on list types");
        }
    }

    public boolean testAtomicValue(AtomicValue value) {
        // The order constraint concerns a list as a whole, so each single item always passes.
        return true;
    }

    /**
     * Test whether the items of a list value are in the required order.
     *
     * @param value The atomic values in the list to be validated
     * @return true if the values are in ascending or descending order as required
     */

    public boolean testListValue(/*@NotNull*/ AtomicSequence value) {
        // Empty and single-item lists always pass, because the first item is never compared.
        AtomicValue latest = null;
        if (ascending) {
            for (AtomicValue atom : value) {
                if (latest != null) {
                    // Ascending allows equal neighbours, so 1 2 2 3 passes; only a strict decrease
                    // fails.
                    if (SimpleTypeComparison.getInstance().compareItems(latest, atom) > 0) {
                        return false;
                    }
                }
                latest = atom;
            }
        } else {
            for (AtomicValue atom : value) {
                if (latest != null) {
                    // Descending likewise allows equal neighbours and fails only on a strict
                    // increase.
                    if (SimpleTypeComparison.getInstance().compareItems(latest, atom) < 0) {
                        return false;
                    }
                }
                latest = atom;
            }
        }
        return true;
    }

    /**
     * Get a value of this facet as a {@link FunctionItem}.
     * The function returned is of arity 1; when called it returns properties
     * of the facet such as its name and value.
     */

    /*@NotNull*/
    public FunctionItem getFacetAsFunctionItem() {
        OrderFacet facet = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) ->  {
                String key = arguments[0].head().getStringValue();
                switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<OrderFacet>(facet);
                case "value":
                    return new StringValue(getValue());
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.getInstance();
                }
            });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }
}
