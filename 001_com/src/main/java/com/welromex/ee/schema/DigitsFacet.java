/*
 * Holds the integer limit of a totalDigits or fractionDigits facet and applies it.
 * checkFacetRestriction allows the facet only on atomic types whose primitive type is xs:decimal
 * or xs:integer. testAtomicValue counts a decimal's digits from its string form and compares them
 * with the limit, and getFacetAsFunctionItem exposes the limit by property name. Which limit
 * applies is decided by testing for TotalDigitsFacet; any other subclass is treated as a
 * fraction-digit limit.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Abstract superclass for facets whose value is a non-negative integer: specifically totalDigits and fractionDigits
 *
 */
public abstract class DigitsFacet extends Facet {

    private int requiredValue;

    @Override
    public UnicodeString getValue() {
        // Lexical form of the stored limit; for example, 5 gives "5".
        return BMPString.of(requiredValue + "");
    }

    public int getNumericValue() {
        return requiredValue;
    }

    public void setNumericValue(int value) {
        requiredValue = value;
    }

    /**
     * Parsing the lexical value is left to each subclass.
     */
    public abstract void setValue(String value) throws SchemaException;

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        if (!base.isAtomicType()) {
            throw new SchemaException(
                    "The " + getName() + " facet is not available on the non-atomic type " + type.getDescription());
        }
        int primitive = ((AtomicType) base).getPrimitiveType();
        if (primitive != StandardNames.XS_DECIMAL && primitive != StandardNames.XS_INTEGER) {
            throw new SchemaException("The " + getName() + " facet is not allowed on a type derived from the type " +
                                              base.getDescription());
        }
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // A value that is not a DecimalValue instance never satisfies a digits facet.
        if (!(value instanceof DecimalValue)) {
            return false;
        }
        String s = value.getStringValue();
        // The sign is dropped, and a single leading zero is not counted as a digit. For example,
        // "0.25" gives 0 digits before the point and 2 after, and "120" gives 3 before and 0
        // after. Zeros written after the decimal point are counted, except that zeros right after
        // the point of a value below one are not counted towards the total.
        if (s.charAt(0) == '-') {
            s = s.substring(1);
        }
        int dot = s.indexOf('.');
        int before;
        int after;
        int leading = 0;
        // Without a point every character is an integer digit, except that a lone leading zero is
        // dropped, so "0" counts as 0 digits.
        if (dot < 0) {
            before = s.length();
            if (s.charAt(0) == '0') {
                before--;
            }
            after = 0;
        } else {
            before = dot;
            after = s.length() - before - 1;
            // For "0.05", before drops from 1 to 0, after is 2, and the loop counts one leading
            // zero, giving a total of 1 and a fraction count of 2.
            if (s.charAt(0) == '0') {
                before--;
                while (dot + 1 + leading < s.length() && s.charAt(dot + 1 + leading) == '0') {
                    leading++;
                }
            }
        }
        if (this instanceof TotalDigitsFacet) {
            // This handles the special case of totalDigits="0".  No non-zero number is allowed, but zero is.
            return before + after - leading <= requiredValue;
        } else {
            // Only the digits after the point are compared, so "0.05" (after = 2) fails a
            // fractionDigits limit of 1.
            return after <= requiredValue;
        }
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        DigitsFacet facet = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<DigitsFacet>(facet);
                case "value":
                    // Inside the lambda, this is the facet itself, so totalDigits reports its
                    // limit typed as xs:positiveInteger and any other subclass reports it as
                    // xs:nonNegativeInteger.
                    BuiltInAtomicType type = this instanceof TotalDigitsFacet
                            ? BuiltInAtomicType.POSITIVE_INTEGER
                            : BuiltInAtomicType.NON_NEGATIVE_INTEGER;
                    return new Int64Value(requiredValue, type, false);
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.getInstance();
            }
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }
}
