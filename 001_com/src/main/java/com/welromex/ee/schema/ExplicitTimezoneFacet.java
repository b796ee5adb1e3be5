package com.welromex.ee.schema;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Implements the explicitTimezone facet defined in XSD 1.1
 */

public class ExplicitTimezoneFacet extends Facet {

    private Optionality facetValue;

    /**
     * Get the name of the facet
     * @return the name of the facet, for example minLength
     */

    public String getName() {
        return "explicitTimezone";
    }

    /**
     * Get the value of the facet
     * @return the value of the facet
     */

    public UnicodeString getValue() {
          // A facet with no value set (null) throws NullPointerException here; any value other
          // than REQUIRED or OPTIONAL prints as prohibited.
          switch (facetValue) {
              case REQUIRED:
                  return BMPString.of("required");
              case OPTIONAL:
                  return BMPString.of("optional");
              default:
                  return BMPString.of("prohibited");
          }
    }

    /**
     * Only the three exact lowercase keywords are accepted; anything else is a schema error.
     */
    public void setValue(String value) throws SchemaException {
        switch (value) {
            case "required":
                facetValue = Optionality.REQUIRED;
                break;
            case "optional":
                facetValue = Optionality.OPTIONAL;
                break;
            case "prohibited":
                facetValue = Optionality.PROHIBITED;
                break;
            default:
                throw new SchemaException("Value of explicitTimezone facet must be required, optional, or prohibited");
        }
    }

    public void checkFacetRestriction(UserSimpleType type, SimpleType baseType, SchemaCompiler compiler)
            throws SchemaException {
        if (baseType instanceof UserAtomicType) {
            UserAtomicType ubase = (UserAtomicType) baseType;
            ExplicitTimezoneFacet baseFacet = (ExplicitTimezoneFacet) ubase.getFacet(ExplicitTimezoneFacet.class);
            if (baseFacet != null) {
                // A fixed base facet forbids any change; otherwise required and prohibited may not
                // be loosened, while optional may be narrowed.
                if (baseFacet.isFixed() && facetValue != baseFacet.facetValue) {
                    throw new SchemaException("The explicitTimezone facet is fixed in the base type and cannot be varied");
                }
                if (baseFacet.facetValue == Optionality.PROHIBITED && facetValue != Optionality.PROHIBITED) {
                    throw new SchemaException("The explicitTimezone is prohibited in the base type so it must be prohibited in the derived type");
                }
                if (baseFacet.facetValue == Optionality.REQUIRED && facetValue != Optionality.REQUIRED) {
                    throw new SchemaException("The explicitTimezone is required in the base type so it must be required in the derived type");
                }
            }
        } else {
            // built-in base type that requires a timezone
            if (baseType.getFingerprint() == 565) {
                if (facetValue != Optionality.REQUIRED) {
                    throw new SchemaException("The explicitTimezone is required in the base type so it must be required in the derived type");
                }

            }
        }
    }

    public boolean testAtomicValue(AtomicValue value) {
        // When the timezone is required or prohibited, non-calendar values always fail; for
        // calendar values, whether a timezone is present must match the setting.
        if (facetValue == Optionality.OPTIONAL) {
            return true;
        } else {
            if (value instanceof CalendarValue) {
                return
                        (facetValue == Optionality.REQUIRED) == ((CalendarValue) value).hasTimezone();
            } else {
                return false;
            }
        }
    }

    /**
     * Get an XDM representation of this facet as a function item, suitable for use by instance-of
     * testing to check a value against a facet
     * @return the function item, which will always take a single string argument as input (the facet name),
     * and return the value of the facet. For example calling the item as a function with arguments ("class")
     * will return a string such as "maxInclusive".
     */
    @Override
    public FunctionItem getFacetAsFunctionItem() {
        ExplicitTimezoneFacet facet = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(facet);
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
