package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Represents length, minLength, or maxLength facet
 */
public abstract class LengthRangeFacet extends Facet {

	/**
	 * Non-negative once set through setValue or setNumericValue; it is a count of characters,
	 * octets or list items depending on the value type.
	 */
	int requiredLength;

	/**
	 * Get the required value as a string
	 *
	 * @return the string representation of the facet value
	 */
	@Override
	public UnicodeString getValue() {
		return BMPString.of("" + requiredLength);
	}

	@Override
	public long toLong() {
		return (long) requiredLength;
	}

	/**
	 * Unlike setValue, this reports a negative value with an unchecked exception rather than a
	 * SchemaException.
	 */
	public void setNumericValue(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("length facet < 0");
		}
		this.requiredLength = value;
	}

	/**
	 * Supply the value of this facet.
	 *
	 * @param value the value as written in the schema document, as a string
	 * @throws SchemaException if this is not a valid value for this kind of facet (for example,
	 * if the value is not numeric)
	 */

	public void setValue(String value) throws SchemaException {
		try {
			// Values beyond int range, for example "3000000000", fail to parse and are reported as
			// "not an integer".
			requiredLength = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new SchemaException(
					"Value of " + getName() + " facet " + Err.wrap(value, 4) + " is not an integer");
		}
		// Zero passes, although the message says "positive".
		if (requiredLength < 0) {
			throw new SchemaException(
					"Value of " + getName() + " facet " + Err.wrap(value, 4) +
							" must be a positive integer");
		}
	}

	@Override
	public boolean testAtomicValue(AtomicValue value) {
		if (value instanceof StringValue) {
			// String length is counted in Unicode code points through length32, not in Java chars.
			return testLength(((StringValue) value).length32());
		} else if (value instanceof HexBinaryValue) {
			return testLength(((HexBinaryValue) value).getLengthInOctets());
		} else if (value instanceof Base64BinaryValue) {
			return testLength(((Base64BinaryValue) value).getLengthInOctets());
		} else if (value instanceof QualifiedNameValue) {
			// these values are always valid against any length/range facet
			return true;
		} else {
			// Any other value type signals an internal error rather than a validation failure.
			throw new AssertionError("Length facet found on unexpected type");
		}
	}

	/**
	 * Test whether a given value conforms to this minLength, maxLength or length facet.
	 * Return true if the value is right.
	 *
	 * @param actualLength in the length of the value being tested
	 * @return true if the value passes the facet test, otherwise false
	 */

	@Override
	public abstract boolean testLength(int actualLength);

	/**
	 * Represent the facet in the form of a function: a function taking one string argument as the key,
	 * which may be one of {"implementation", "class", "value", "fixed"} returning the corresponding
	 * property of the facet.
	 */

	@Override
	public FunctionItem getFacetAsFunctionItem() {
		Callable callable = new Callable() {
			@Override
			public Sequence call(XPathContext context, Sequence[] arguments)
					throws XPathException {
				// Only the first item of the single argument is read; an empty argument makes
				// head() return null.
				String key = arguments[0].head().getStringValue();
				switch (key) {
					case "class":
						return new StringValue(getName());
					case "implementation":
						return new ObjectValue<>(LengthRangeFacet.this);
					case "value":
						// The value is typed as xs:nonNegativeInteger, which the non-negative
						// invariant on requiredLength supports.
						return new Int64Value(requiredLength, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
					case "fixed":
						return BooleanValue.get(isFixed());
					default:
						// An unrecognised key yields the empty sequence, not an error.
						return EmptySequence.getInstance();
				}
			}
		};
		return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
	}

}
