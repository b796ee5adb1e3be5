package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.math.BigInteger;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * The abstract class representing any facet that takes a single simple value (for example a
 * minInclusive value)
 */
public abstract class ValueRangeFacet extends Facet {

    /**
     * False until the value has been converted to its required type; setValue leaves it unchanged,
     * so a value set as a string must pass through convertToTargetType before testAtomicValue will
     * accept it.
     */
    boolean isConverted = false;  // indicates that the atomic value has been converted to its required type
    AtomicValue requiredValue;

    @Override
    public UnicodeString getValue() {
        return requiredValue.getUnicodeStringValue();
    }

    public void setValue(String value) throws SchemaException {
        requiredValue = StringValue.makeStringValue(value);
    }

    /**
     * Marks the value as already converted, so convertToTargetType will not try to reparse it
     * against another type.
     */
    public void setRequiredValue(AtomicValue value) {
        requiredValue = value;
        isConverted = true;
    }

    public AtomicValue getRequiredValue() {
        return requiredValue;
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " +
                                              base.getDescription());
        }
        int primitive;
        if (base instanceof UserAtomicType) {
            primitive = ((UserAtomicType)base).getPrimitiveType();
        } else if (base instanceof BuiltInAtomicType) {
            primitive = ((BuiltInAtomicType)base).getPrimitiveType();
        } else if (base instanceof SimpleTypeDefinition) {
            // there was presumably an error in the base type
            if (base.getValidationStatus() == SchemaValidationStatus.INVALID ||
                    ((SimpleTypeDefinition) base).getFixupStatus() == SchemaValidationStatus.INVALID) {
                return;
            }
            throw new IllegalStateException();
        } else {
            throw new IllegalStateException("Unknown atomic type representation: " + base.getClass());
        }
        // fingerprints of the primitive types that have an ordering
        boolean OK = primitive == 533 ||
                primitive == 517 ||
                primitive == 516 ||
                primitive == 515 ||
                primitive == 518 ||
                primitive == 521 ||
                primitive == 519 ||
                primitive == 520 ||
                primitive == 523 ||
                primitive == 522 ||
                primitive == 526 ||
                primitive == 524 ||
                primitive == 525 ||
                primitive == 634 ||
                primitive == 633;
        if (!OK) {
            throw new SchemaException("The " + getName() + " facet is not allowed on the unordered type " + base.getDescription());
        }
        EnterpriseConfiguration config = type.getConfiguration();
        // check that this value can be converted to the base type
        try {
            // Conversion against the immediate base type is tried first because, once it succeeds,
            // the value keeps the most specialised type and later calls skip conversion.
            convertToTargetType((AtomicType) type.getBaseType(), config);
        } catch (SchemaException e1) {
            // allowed only if the value could be converted to the built-in base type
            boolean ok;
            try {
                // Fallback: a value that fails the user-defined base type is still accepted if it
                // converts to the built-in base type; only the first failure is reported
                // otherwise.
                convertToTargetType((AtomicType) type.getBuiltInBaseType(), config);
                ok = true;
            } catch (SchemaException e2) {
                ok = false;
            }
            if (!ok) {
                throw e1;
            }
        }

        // check that this value is consistent with the value of the same facet in any base type (drill down until found)
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = ((UserSimpleType) base);
            Facet baseFacet = ubase.getFacet(getClass());
            if (baseFacet != null && baseFacet.isFixed() &&
                    !SimpleTypeComparison.getInstance().equal(requiredValue, ((ValueRangeFacet)baseFacet).requiredValue)) {
                throw new SchemaException("The " + getName() + " facet is fixed in the base type and cannot be varied");
            }
            // The facet value must itself satisfy every facet of the base type, including
            // inherited ones, so a restriction cannot widen the range.
            ValidationFailure err = ubase.checkAgainstFacets(requiredValue, null, ubase.getExtendedFacetList(), null);
            if (err != null) {
                // The following test is needed because of a common mistake - it's easy to write minExclusive=10 instead
                // of minInclusive=11, when deriving from a type with minInclusive=10.
                if (getName().endsWith("Exclusive") && baseFacet != null) {
                    ((ValueRangeFacet)baseFacet).convertToTargetType(base, config);
                    // For example, a base with minInclusive=10 rejects the value 10 as
                    // minExclusive=10 only if the two differ; equality here clears the error and
                    // accepts the restriction.
                    if (SimpleTypeComparison.getInstance().equal(requiredValue, ((ValueRangeFacet)baseFacet).requiredValue)) {
                        err = null;
                    }
                }
                if (err != null) {
                    throw new SchemaException("In a type derived by restriction, the " + getName() + " facet is not a valid value of the base type");
                }
            }
        } else {
            // base type is a built-in type
            BuiltInAtomicType bbase = (BuiltInAtomicType) base;
            boolean ok = true;
            // For built-in bases only integer values get a range check; for example, a facet value
            // of 300 on a base of xs:unsignedByte fails here.
            if (requiredValue instanceof Int64Value) {
                long v = ((Int64Value)requiredValue).longValue();
                ok = IntegerValue.checkRange(v, bbase);
            } else if (requiredValue instanceof BigIntegerValue) {
                BigInteger v = ((BigIntegerValue)requiredValue).asBigInteger();
                ok = IntegerValue.checkBigRange(v, bbase);
            }
            if (!ok) {
                throw new SchemaException("The value of the " + getName() + " facet is out of range for the base type");
            }
        }
    }

    /**
     * Convert the Facet value held internally as a string into the appropriate type (the admissible
     * range for a facet is independent of the type because of the rule that facet values are inherited
     * from the base type)
     * If the conversion fails, an exception is thrown. This method should be called before calling
     * testAtomicValue() (unless a rigorously correct input on testAtomicValue() is supplied). The reason
     * for doing it separately is that if the conversion succeeds, we will get a value in the specialized
     * type (for example NMTOKEN vs xs:string), and it's important for the sorting rules used in
     * testAtomicValue to use that more specialized type rather than the value obtained from the content.
     * @param base the type to which the value is to be converted
     * @param config the configuration
     * @throws SchemaException if the conversion fails
     */

    protected void convertToTargetType(SimpleType base, Configuration config) throws SchemaException {
        // Runs at most once; later calls with a different type keep the first converted value.
        if (!isConverted) {
            StringConverter converter = ((AtomicType) base).getStringConverter(config.getConversionRules());
            ConversionResult v = converter.convertString(requiredValue.getUnicodeStringValue());
            if (v instanceof ValidationFailure) {
                String s = Err.wrap(requiredValue.getUnicodeStringValue(), 4);
                throw new SchemaException("The value " + s + " of the " + getName() +
                                                  " facet is not valid for the type " + base.getDescription() + ". " +
                                                  ((ValidationFailure) v).getMessage());
            }
            // Replacing the string with the typed value matters because comparisons in
            // testAtomicValue follow the rules of the converted type.
            requiredValue = (AtomicValue)v;
            isConverted = true;
        }
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        if (!isConverted) {
            throw new AssertionError("Value used in facet has not been converted to required type");
        }
        // A missing value never satisfies the facet.
        if (value == null || requiredValue == null) {
            return false;
        }
        int c = SimpleTypeComparison.getInstance().compareItems(value, requiredValue);
        // Integer.MIN_VALUE signals values that cannot be compared, which is treated as a facet
        // failure rather than passed to testComparisonOK.
        return c != Integer.MIN_VALUE && testComparisonOK(c);
    }

    /**
     * Test whether result of comparison of value with required value meets the constraint for this facet
     * @param comparison -1 if the value is less than the required value, 0 if they are equal, or +1 if greater
     * @return true if the facet is satisfied
     */

    protected abstract boolean testComparisonOK(int comparison);

    /**
     * Return an XPath 3.1 function item representing this component
     *
     * @return the XDM representation
     */
    @Override
    public FunctionItem getFacetAsFunctionItem() {
        // The facet is captured so the "implementation" key can return this object from inside the
        // lambda.
        ValueRangeFacet thisFacet = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            // Only the first item of the argument is used as the property key; unknown keys yield
            // an empty sequence.
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return StringValue.bmp(getName());
                case "implementation":
                    return new ObjectValue<>(thisFacet);
                case "value":
                    return requiredValue;
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.getInstance();
            }
        });

        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }

}
