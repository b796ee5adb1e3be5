/*
 * Transforms a string value before validation and never rejects one. preprocess evaluates the
 * action's XPath expression and returns the string value of its single result; the input string is
 * bound to the action's value variable when that variable exists. postprocess does the same with
 * the reverse action, or returns its input unchanged when there is none. XPath failures surface as
 * ValidationException. The facet serializes as a "preprocess" element holding the action and then
 * any reverse action, and it also exposes these properties through a one-argument lookup function.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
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
 * A non-constraining "preprocess" facet, which transforms a string value before validation using an
 * XPath action, and optionally transforms it back using a reverse action
 */
public class PreprocessFacet extends Facet {

    /**
     * Must be set before preprocess, serializeFacet or the "action" lookup run, since each of them
     * dereferences it without a null check.
     */
    Assertion action;
    /**
     * Null means the facet has no reverse step: postprocess is the identity, serialization omits
     * it, and the "reverse action" lookup yields an empty sequence.
     */
    Assertion reverseAction;

    public PreprocessFacet() {}

    public PreprocessFacet(Assertion action, Assertion reverseAction) {
        this.action = action;
        this.reverseAction = reverseAction;
    }

    @Override
    public boolean isConstraining() {
        return false;
    }

    @Override
    public String getName() {
        return "preprocess";
    }

    @Override
    public UnicodeString getValue() {
        return null;
    }

    public Assertion getAction() {
        return action;
    }

    public Assertion getReverseAction() {
        return reverseAction;
    }

    public void setAction(Assertion action) {
        this.action = action;
    }

    public void setReverseAction(Assertion action) {
        this.reverseAction = action;
    }

    @Override
    public void checkFacetRestriction(UserSimpleType derivedType, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        // No restrictions
    }

    public UnicodeString preprocess(UnicodeString input) throws ValidationException {
        XPathExpression exp = action.getCondition();
        try {
            XPathDynamicContext context = exp.createDynamicContext();
            // Without a declared value variable, nothing is bound, so the expression cannot see
            // the input string.
            if (action.getValueVariable() != null) {
                context.setVariable(action.getValueVariable(), new StringValue(input));
            }
            // The string value of the single result becomes the new value handed on to validation.
            return exp.evaluateSingle(context).getUnicodeStringValue();
        } catch (XPathException err) {
            // Wrapping keeps evaluation failures within the method's declared exception type, so
            // callers treat them like any other invalid value.
            throw new ValidationException(err);
        }
    }

    public UnicodeString postprocess(UnicodeString input) throws ValidationException {
        if (reverseAction == null) {
            return input;
        }
        XPathExpression exp = reverseAction.getCondition();
        try {
            XPathDynamicContext context = exp.createDynamicContext();
            if (reverseAction.getValueVariable() != null) {
                context.setVariable(reverseAction.getValueVariable(), new StringValue(input));
            }
            return exp.evaluateSingle(context).getUnicodeStringValue();
        } catch (XPathException err) {
            throw new ValidationException(err);
        }
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // Every value passes, which matches isConstraining returning false: this facet only
        // rewrites values.
        return true;
    }

    @Override
    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getName());
        // The attribute is written only for fixed facets, so its absence means not fixed.
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        action.serialize(serializer);
        if (reverseAction != null) {
            reverseAction.serialize(serializer);
        }
        serializer.endElement();
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        // Captured so that the "implementation" key returns the facet object itself.
        PreprocessFacet thisFacet = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            // For example, the key "fixed" on a fixed facet yields true, while an unrecognised key
            // falls through to the empty sequence below.
            switch (key) {
                case "class" -> {
                    return new StringValue(getName());
                }
                case "implementation" -> {
                    return new ObjectValue<>(thisFacet);
                }
                case "action" -> {
                    return action.getComponentAsFunction();
                }
                case "reverse action" -> {
                    if (reverseAction == null) {
                        return EmptySequence.getInstance();
                    }
                    return reverseAction.getComponentAsFunction();
                }
                case "fixed" -> {
                    return BooleanValue.get(isFixed());
                }
            }
            return EmptySequence.getInstance();
        });
        // Arity 1 matches the single key argument read through arguments[0].
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }
}
