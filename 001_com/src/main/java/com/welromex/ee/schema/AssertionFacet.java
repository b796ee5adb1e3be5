/*
 * Adapts an Assertion as a simple-type facet. Value tests are passed to the assertion's testSimple
 * together with the caller's conversion rules, which it uses to build the evaluation context. The
 * facet serializes as an "assert" element that wraps the assertion's own serialization. It also
 * exposes itself as a one-argument function item whose results depend on a property name.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Schema component representing an assertion facet.
 *
 */

public class AssertionFacet extends Facet {

    Assertion assertion;

    public AssertionFacet(Assertion assertion) {
        this.assertion = assertion;
    }

    @Override
    public String getName() {
        return "assertion";
    }

    @Override
    public String getConstraintName() {
        return "cvc-assertions-valid";
    }

    @Override
    public UnicodeString getValue() {
        // The facet's value is the assertion's XPath text, not a computed value.
        return StringView.tidy(assertion.getConditionText());
    }

    /**
     * Check that this facet is OK for a particular primitive type.
     *
     * @param type      The SimpleType definition being constructed
     * @param baseType  the base type of the type being constructed
     * @param compiler  schema compiler context object
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType baseType, SchemaCompiler compiler) {
        // we have no check to make
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // Callers must use the overload that takes conversion rules, because the assertion needs
        // them to build its dynamic context.
        throw new UnsupportedOperationException("Validation context required");
    }

    public boolean testAtomicValue(AtomicValue value, ConversionRules validationContext) {
        // A null value is bound to $value as the empty sequence. An evaluation error is reported
        // as a warning and counts as a failed test, returning false.
        return assertion.testSimple(value, validationContext);
    }

    @Override
    public boolean testListValue(AtomicSequence value)  {
        throw new UnsupportedOperationException("Validation context required");
    }

    /**
     * The whole list is bound to $value as one sequence, rather than being tested item by item.
     */
    public boolean testListValue(AtomicSequence value, ConversionRules rules)  {
        return assertion.testSimple(value, rules);
    }

    @Override
    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assert");
        // The attribute is written only when the facet is fixed, so an absent attribute means not
        // fixed.
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        assertion.serialize(serializer);
        serializer.endElement();
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        AssertionFacet facet = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            // The first item of the argument gives the property name, such as "value". Names that
            // match no case return the empty sequence.
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(facet);
                case "value":
                    return assertion.getComponentAsFunction();
                default:
                    return EmptySequence.getInstance();
            }
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);    }


}
