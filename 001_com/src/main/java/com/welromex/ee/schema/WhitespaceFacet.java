/*
 * Holds the whiteSpace facet as an integer action code. setValue parses it from the schema text,
 * and getValue and the function item turn it back into text. The facet never rejects a value:
 * isConstraining is false and testAtomicValue accepts everything. Its effect is the action
 * reported by getWhitespaceAction. checkFacetRestriction applies the derivation rules against the
 * base type.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Handler for a Whitespace facet (in the schema, whiteSpace).
 */
public class WhitespaceFacet extends Facet {

    /**
     * A larger code means stronger normalization, and checkFacetRestriction depends on this order
     * when it compares actions numerically.
     */
    int action;   // 0 preserve, 1 replace, 2 collapse

    @Override
    public boolean isConstraining() {
        return false;
    }

    @Override
    public String getName() {
        return "whiteSpace";
    }

    /**
     * Matching is exact and case-sensitive, so text such as "Collapse" throws and leaves the
     * current action unchanged.
     */
    public void setValue(String value) throws SchemaException {
        if (value.equals("preserve")) {
            action = 0;
        } else if (value.equals("replace")) {
            action = 1;
        } else if (value.equals("collapse")) {
            action = 2;
        } else {
            throw new SchemaException("Invalid whiteSpace facet value: " + value);
        }
    }

    /**
     * Get the textual value of the facet
     *
     * @return the facet's value as a string
     */
    @Override
    public UnicodeString getValue() {
        switch (action) {
            case 0: return BMPString.of("preserve");
            case 1: return BMPString.of("replace");
            case 2: return BMPString.of("collapse");
            // setValue only ever stores 0 to 2, but any other action code would make this return
            // null.
            default: return null;
        }
    }

    @Override
    public int getWhitespaceAction() {
        return action;
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
                                                throws SchemaException, ValidationException {
        // The checks run in order: list, then union, then atomic. An AnySimpleType base skips
        // every check.
        if (base.isListType()) {
            if (action != 2) {
                throw new SchemaException("The whiteSpace facet on a list type must be {collapse}");
            }
        } else if (base.isUnionType()) {
            throw new SchemaException("The whiteSpace facet is not applicable to a union type");
        } else if (!(base instanceof AnySimpleType)) {
            int p = ((AtomicType)base).getPrimitiveType();
            // When the derived type's own fingerprint is 513, every action is accepted, whatever
            // the base type's primitive.
            if (type.getFingerprint() == 513) {
                // do nothing
            } else if (p == 513) {
                // whitespace must not be weaker
                if (action < base.getWhitespaceAction()) {
                    throw new SchemaException("The whiteSpace normalization must not be weaker than that of the base type");
                }
            } else {
                // types not derived from string must have whiteSpace = collapse
                if (action != 2) {
                    throw new SchemaException("The whiteSpace facet must be {collapse} unless the type is derived from string");
                }
            }
        }
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // No value ever fails this facet, because it is a normalization setting rather than a
        // test.
        return true;
    }


    /**
     * Return an XPath 3.1 function item representing this component
     *
     * @return the XDM representation
     */
    @Override
    public FunctionItem getFacetAsFunctionItem() {
        WhitespaceFacet facet = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(facet);
                case "value":
                    // Unlike getValue, an unknown action code falls through to "preserve" here
                    // rather than giving null.
                    switch (action) {
                        case 1:
                            return StringValue.bmp("replace");
                        case 2:
                            return StringValue.bmp("collapse");
                        default:
                            return StringValue.bmp("preserve");
                    }
                case "fixed":
                    return BooleanValue.get(isFixed());
                // A key that is not recognised gives an empty sequence rather than an error.
                default:
                    return EmptySequence.getInstance();
            }
        });

        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }

}
