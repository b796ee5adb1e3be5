/*
 * Implements the saxon:distinct facet, which requires every item of a list value to be distinct.
 * The facet is allowed only on list types and its only value is "true". Single atoms always pass,
 * while the list test rejects a list as soon as an atom repeats. getFacetAsFunctionItem exposes
 * the facet's properties by name.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.sort.CustomSet;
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

public class DistinctFacet extends Facet {
    @Override
    public String getName() {
        return "distinct";
    }

    @Override
    public UnicodeString getValue() {
        return BMPString.of("true");
    }

    public void setValue(String value) throws SchemaException {
        // A null value is accepted as well as "true", and anything else is an error; nothing is
        // stored because the value is always true.
        if (value != null && !value.equals("true")) {
            throw new SchemaException("The only permitted value for saxon:distinct is 'true'");
        }
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException {
        // The base must be a list type, either user-defined or built-in.
        if (base.isListType()) {
            // OK
        } else {
            throw new SchemaException("The saxon:distinct facet is allowed only on list types");
        }
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // Distinctness concerns the list as a whole, so a single atom cannot violate it.
        return true;
    }

    @Override
    public boolean testListValue(AtomicSequence value) {
        // Equality is decided by SimpleTypeComparison, and add returning false is treated as a
        // repeat. For example, in (1, 2, 1) the third atom fails the list, while an empty list
        // passes.
        CustomSet<AtomicSequence> values = new CustomSet<>(SimpleTypeComparison.getInstance());
        for (AtomicValue atom : value) {
            if (!values.add(atom)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        DistinctFacet facet = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            return switch (key) {
                case "class" -> new StringValue(getName());
                case "implementation" -> new ObjectValue<DistinctFacet>(facet);
                case "value" -> new StringValue(getValue());
                case "fixed" -> BooleanValue.get(isFixed());
                default -> EmptySequence.getInstance();
            };
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }
}
