/*
 * Holds one type alternative from a schema: a compiled XPath test, its source text, and a
 * reference to the type chosen when the test holds. Setters fill in the namespace context, base
 * URI, default element namespace, declared parameters and type reference after construction. The
 * type reference must be set before fixup, getSchemaType, serialize or the "type definition"
 * property is used, since each dereferences it directly. fixup resolves the reference during
 * schema compilation, serialize writes the alternative out as XML, and getComponentAsFunction
 * exposes its properties through a one-argument function item.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Map;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A type alternative in a schema: a test condition together with a reference to the
 * type that applies when the condition is satisfied.
 */

public class TypeAlternative extends SchemaStructure implements SchemaComponent {

    // Test expression
    private final XPathExpression condition;
    /**
     * Null when there is no test text; serialize then writes "true()".
     */
    private final String conditionText;

    /**
     * Used both when serializing and when building the "test" property record.
     */
    private NamespaceResolver namespaceContext;
    private String baseURI;

    private NamespaceUri defaultNamespace;
    private Map<StructuredQName, XPathVariable> declaredParams;
    /**
     * Read without a null check by fixup, getSchemaType, serialize and the "type definition"
     * property.
     */
    private TypeReference typeReference;

    public TypeAlternative(EnterpriseConfiguration config, XPathExpression condition, String text) {
        setConfiguration(config);
        this.condition = condition;
        conditionText = text;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    public String getConditionText() {
        return conditionText;
    }

    public void setDefaultElementNamespace(NamespaceUri namespace) {
        defaultNamespace = namespace;
    }

    public NamespaceUri getDefaultElementNamespace() {
        return defaultNamespace;
    }


    public void setNamespaceContext(NamespaceResolver resolver) {
        this.namespaceContext = resolver;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setTypeReference(TypeReference type) {
        this.typeReference = type;
    }

    public TypeReference getTypeReference() {
        return typeReference;
    }

    public void setParameters(Map<StructuredQName, XPathVariable> parameters) {
        declaredParams = parameters;
    }

    public Map<StructuredQName, XPathVariable> getParameters() {
        return declaredParams;
    }

    public SchemaType getSchemaType() throws MissingComponentException {
        // The reference's target is cast to SchemaType, so a non-type target fails here with
        // ClassCastException.
        return (SchemaType) typeReference.getTarget();
    }

    @Override
    public boolean fixup(SchemaCompiler schemaCompiler) throws SchemaException {
        // A null result marks this alternative INVALID and returns false; a user-defined target
        // gets its own fixup, whose result is returned, and any other type counts as success.
        SchemaType st = (SchemaType) PreparedSchema.validateReference(typeReference, schemaCompiler, false);
        if (st == null) {
            setFixupStatus(SchemaValidationStatus.INVALID);
            return false;
        } else {
            if (st instanceof UserSchemaComponent) {
                return ((UserSchemaComponent) st).fixup(schemaCompiler);
            } else {
                return true;
            }
        }
    }

    /**
     * Write out the component in XML serialization
     *
     * @param out the schema model serializer
     */
    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("alternativeType");
        out.emitNamespaceContext(getNamespaceContext());
        // A missing test text is written as "true()".
        out.emitAttribute("test", conditionText == null ? "true()" : conditionText);
        out.emitAttribute("type", out.getTypeLink((SchemaType)typeReference.getTarget()));
        // Calls toString on the default element namespace, so setDefaultElementNamespace must have
        // been called first.
        out.emitAttribute("defaultNamespace", getDefaultElementNamespace().toString());
        out.emitAttribute("xml:base", getBaseURI());
        out.endElement();
    }

    /**
     * Return this SchemaComponent as a function item
     *
     * @return the function item
     */
    @Override
    public FunctionItem getComponentAsFunction() {
        TypeAlternative thisTypeAlternative = this;

        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            // The string value of the first argument picks the property, for example "test" yields
            // the expression record; any unrecognised name yields the empty sequence.
            String property = arguments[0].head().getStringValue();
            switch (property) {
            case "class":
                return StringValue.bmp("Type Alternative");
            case "implementation":
                return new ObjectValue<>(thisTypeAlternative);
            case "test":
                return SchemaStructure.makeXPathExpressionPropertyRecord(conditionText, namespaceContext, baseURI);
            case "type definition":
                // The target is read when the property is requested, not when the function item is
                // built.
                return getTypeReference().getTarget().getComponentAsFunction();
            default:
                return EmptySequence.getInstance();
            }
        });
        // Arity 1 matches the single property-name argument read from arguments[0].
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
     }
}
