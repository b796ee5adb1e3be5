/*
 * Implements the saxon:schema() extension function, which exposes the schema components held by
 * the enterprise configuration's super schema as function items. With no arguments it returns a
 * one-argument function that answers questions about the schema as a whole. With two arguments it
 * looks up a single named component by kind and QName and returns that component's own function.
 * Every lookup reads the configuration at call time; nothing is cached in the instance.
 */
package com.welromex.ee.extfn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Notation;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

public class SchemaFn extends SystemFunction {

    public SchemaFn() {
    }

    /**
     * Call the function. Must be overridden in a subclass unless makeOptimizedFunctionCall() is overridden
     *
     * @param context the XPath dynamic evaluation context
     * @param arguments the actual arguments to be supplied
     * @return the result of the function
     * @throws XPathException if a dynamic error occurs within the function
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The cast fails with a ClassCastException if the running configuration is not an
        // EnterpriseConfiguration, so this function is usable only where that configuration is
        // installed.
        EnterpriseConfiguration config = (EnterpriseConfiguration) context.getConfiguration();
        // Arity picks the mode: 0 gives the whole-schema function, 2 gives a single component, and
        // any other count is a dynamic error.
        if (arguments.length == 0) {
            return schemaInfo(config);
        } else if (arguments.length == 2) {
            // The first argument is read as a kind string such as "element declaration", and the
            // second must be a QName item, otherwise the cast fails.
            String kind = arguments[0].head().getStringValue();
            QNameValue name = (QNameValue)arguments[1].head();
            return schemaComponentInfo(config, kind, name.getStructuredQName());
        } else {
            throw new XPathException("Call to saxon:schema() requires either 0 or 2 arguments");
        }
    }

    /**
     * Builds a function item rather than a map, so each property is computed only when the caller
     * asks for it by key.
     */
    private Sequence schemaInfo(EnterpriseConfiguration config) {
        // The lambda receives the property key as its single argument and captures config, so the
        // super schema is consulted afresh on each call.
        CallableDelegate schemaFunction = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            List<Item> list;
            // For example, calling the returned function with "element declarations" walks
            // getElementDeclarations() and yields one component function per declaration, gathered
            // into a single sequence.
            switch (key) {
                case "class":
                    // The "class" key identifies this function item as describing a schema rather
                    // than an individual component.
                    return StringValue.bmp("Schema");

                case "type definitions":
                    list = new ArrayList<>();
                    for (SchemaType st : config.getSuperSchema().getAllTypes()) {
                        list.add(st.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);

                case "attribute declarations":
                    list = new ArrayList<>();
                    for (AttributeDecl decl : config.getSuperSchema().getAttributeDeclarations()) {
                        list.add(decl.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);


                case "element declarations":
                    list = new ArrayList<>();
                    for (ElementDecl decl : config.getSuperSchema().getElementDeclarations()) {
                        list.add(decl.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);

                case "attribute group definitions":
                    list = new ArrayList<>();
                    for (AttributeGroupDecl group : config.getSuperSchema().getAllAttributeGroups()) {
                        list.add(group.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);

                case "model group definitions":
                    list = new ArrayList<>();
                    for (ModelGroupDefinition group : config.getSuperSchema().getAllModelGroups()) {
                        list.add(group.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);

                case "notation declarations":
                    list = new ArrayList<>();
                    for (Notation notation : config.getSuperSchema().getAllNotations()) {
                        list.add(notation.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);

                case "identity-constraint definitions":
                    list = new ArrayList<>();
                    for (IdentityConstraint constraint : config.getSuperSchema().getIdentityConstraints()) {
                        list.add(constraint.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                // An unrecognised key is not an error; the caller simply gets an empty sequence.
                default:
                return EmptySequence.getInstance();
            }
        });
        // Arity 1 matches the single key argument the lambda reads, and the component function
        // type lets callers treat it like any other component function.
        return new CallableFunction(1, schemaFunction, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Maps a kind string to the matching lookup, partly through config and partly through the
     * super schema, then defers to getComponentInfo for the null check. The kind must match a case
     * label exactly.
     */
    private Sequence schemaComponentInfo(EnterpriseConfiguration config, String kind, StructuredQName name) throws XPathException {

        switch (kind) {

            case "attribute declaration":
                AttributeDecl attDecl = (AttributeDecl) config.getAttributeDeclaration(name);
                return getComponentInfo(config, attDecl);

            case "element declaration":
                ElementDecl elDecl = (ElementDecl) config.getElementDeclaration(name);
                return getComponentInfo(config, elDecl);

            case "attribute group definition":
                AttributeGroupDecl attGroup = config.getSuperSchema().getAttributeGroup(name);
                return getComponentInfo(config, attGroup);

            case "model group definition":
                ModelGroupDefinition modelGroup = config.getSuperSchema().getGroup(name);
                return getComponentInfo(config, modelGroup);

            case "notation declarations":
                Notation notation = config.getSuperSchema().getNotation(name);
                return getComponentInfo(config, notation);

            case "identity-constraint definitions":
                IdentityConstraint constraint = config.getSuperSchema().getIdentityConstraint(name);
                return getComponentInfo(config, constraint);

            case "type definition":
                SchemaType type = config.getSchemaType(name);
                return getComponentInfo(config, type);

            default:
               // Unlike an unknown property key in schemaInfo, an unrecognised kind raises a
               // dynamic error.
               throw new XPathException("Unknown component kind " + kind);
        }
    }

    /**
     * A missing component, meaning the lookup returned null because nothing has that name, becomes
     * an empty sequence instead of an error.
     */
    private Sequence getComponentInfo(EnterpriseConfiguration config, SchemaComponent component) {
        if (component == null) {
            return EmptySequence.getInstance();
        }
        return component.getComponentAsFunction();
    }
}
