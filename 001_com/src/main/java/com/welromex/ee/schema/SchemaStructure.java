package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * This class is the superclass of all user-defined components of a schema. It is always defined
 * by reference to a single instance document (a schema document) in a single namespace. Because
 * of the complexity of schema processing, the actions that set the state of these objects do not
 * necessarily happen in the usual object-oriented way through constructors and mutator methods: instead
 * there are many methods that set the state as processing proceeds.
 *
 */
public abstract class SchemaStructure implements UserSchemaComponent, Location {

    /**
     * Holds location and status for a schema component. Callers fill these fields in step by step
     * during compilation, not in a constructor.
     */
    private String systemId;
    private int lineNumber;
    /**
     * Holds the path of the component's node, taken from the locator when the locator is a node.
     * hasSameLocation falls back to it when line numbers are missing.
     */
    private String generatedId;         // used when the component is a subnode of a schema document node tree
    private String schemaDocumentURI;
    private SchemaValidationStatus fixupStatus = SchemaValidationStatus.UNVALIDATED;
    private SchemaValidationStatus validationStatus = SchemaValidationStatus.UNVALIDATED;
    private EnterpriseConfiguration config;
    private int redefinitionLevel = 0;

    /**
     * Get the absolute URI of the instance document containing the declaration
     */

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public String getPublicId() {
        return null;
    }

    /**
     * Get the line number of the declaration in the instance document
     */

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * The column is always -1, so in hasSameLocation two components compare equal on line number
     * alone.
     */
    @Override
    public int getColumnNumber() {
        return -1;
    }

    @Override
    public Location saveLocation() {
        return this;
    }

    /**
     * Set the location information
     *
     * @param locator A SourceLocator object for the component in the source.
     */

    public void setLocator(SourceLocator locator) {
        // A null locator changes nothing.
        if (locator != null) {
            systemId = locator.getSystemId();
            lineNumber = locator.getLineNumber();
            if (locator instanceof NodeInfo) {
                generatedId = Navigator.getPath((NodeInfo) locator);
            }
        }
    }

    /**
     * Set the system Id of the source file
     *
     * @param systemId the URI of the schema document
     */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Set the line number within the schema document
     *
     * @param lineNumber the line number, or -1 if unknown
     */
    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Set the system ID of the schema document in which this component was found. If the component was
     * included from another schema document, this is the same as the SystemId; if the component was part
     * of a redefine, it could be a different URI.
     *
     * @param uri the URI of the schema document in which the component was defined
     */

    public void setSchemaDocumentURI(String uri) {
        schemaDocumentURI = uri;
    }

    /**
     * Get the system ID of the schema document in which this component was found. If the component was
     * included from another schema document, this is the same as the SystemId; if the component was part
     * of a redefine, it could be a different URI.
     *
     * @return the URI of the schema document in which this component was defined
     */

    public String getSchemaDocumentURI() {
        return schemaDocumentURI;
    }

    /**
     * Set a string that uniquely identifies the component within the containing document
     *
     * @param generatedId the generated string ID
     */
    public void setGeneratedId(String generatedId) {
        this.generatedId = generatedId;
    }

    /**
     * Get a string that uniquely identifies the component within the containing document
     *
     * @return the generated string ID
     */

    public String getGeneratedId() {
        return generatedId;
    }

    /**
     * validate() checks that the component is valid. This is called when a component
     * is first created; before it is used for any purpose.
     *
     * @param compiler The SchemaCompiler
     * @return true if the component is valid
     * @throws SchemaException if the component is invalid
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return true;
    }

    /**
     * Get a function item that returns the property record of this schema component
     *
     * @return a function item providing access to this component; null in this class
     */

    @Override
    public FunctionItem getComponentAsFunction() {
        return null;
    }

    /**
     * Get the validation status of this component
     *
     * @return the validation status
     */

    @Override
    public SchemaValidationStatus getValidationStatus() {
        return validationStatus;
    }

    /**
     * Only the UNVALIDATED status counts as needing validation. Every other status, including an
     * invalid one, means validation is skipped.
     */
    public boolean isValidationNeeded() {
        return validationStatus == SchemaValidationStatus.UNVALIDATED;
    }

    public void setValidationStatus(SchemaValidationStatus status) {
        validationStatus = status;
    }

    /**
     * ***********************************************************************
     * fixupStatus can be
     * unvalidated (initial)
     * valid referenes resolved
     * invalid
     * redundant - equivalent relationship to another object - avoid detecting cycles again
     * cyclic
     * (Used for user-defined components only)
     * *************************************************************************
     */

    public SchemaValidationStatus getFixupStatus() {
        return fixupStatus;
    }

    public void setFixupStatus(SchemaValidationStatus status) {
        fixupStatus = status;
    }

    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    public void setRedefinitionLevel(int level) {
        redefinitionLevel = level;
    }

    @Override
    public int getRedefinitionLevel() {
        return redefinitionLevel;
    }

    /**
     * Find cycles involving this component
     *
     * @param references the stack of components currently being examined
     * @throws SchemaException if the component is cyclic
     */

    @Override
    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Fix up a schema component: resolve references to other components
     *
     * @param compiler the schema compiler in use
     * @return true if the component was successfully fixed up, false if forward references could not
     *         be resolved yet.
     * @throws SchemaException if the component is invalid
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        return true;
    }

    /**
     * Final phase of schema processing: get ready for use,
     * including collecting information from all the components
     * it references, or into which it is referenced
     *
     * @param compiler the schema compiler in use
     * @throws SchemaException if the component is invalid
     */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {

    }

    /**
     * Builds a one-argument function that maps a property name to a value: "expression", "base
     * URI", "default namespace" or "namespace bindings". Any other key gives an empty sequence.
     */
    @SuppressWarnings("WeakerAccess")
    protected static FunctionItem makeXPathExpressionPropertyRecord(
            final String conditionText, final NamespaceResolver nsResolver, final String baseURI) {
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "expression":
                    return new StringValue(conditionText);
                case "base URI":
                    return new AnyURIValue(baseURI);
                case "default namespace":
                    // The true argument asks for the default element namespace when resolving the
                    // empty prefix.
                    return new AnyURIValue(nsResolver.getURIForPrefix("", true).toUnicodeString());
                case "namespace bindings":
                    List<Item> bindings = new ArrayList<Item>();
                    Iterator<String> prefixes = nsResolver.iteratePrefixes();
                    while (prefixes.hasNext()) {
                        final String prefix = prefixes.next();
                        // Each binding is its own function that captures one prefix and answers
                        // the keys "prefix" and "namespace".
                        CallableDelegate binding = new CallableDelegate((context1, arguments1) -> {
                            String key1 = arguments1[0].head().getStringValue();
                            switch (key1) {
                                case "prefix":
                                    return new StringValue(prefix);
                                case "namespace":
                                    return new AnyURIValue(nsResolver.getURIForPrefix(prefix, true).toUnicodeString());
                                default:
                                    return EmptySequence.getInstance();
                            }
                        });
                        bindings.add(new CallableFunction(1, binding, SpecificFunctionType.COMPONENT_FUNCTION_TYPE));
                    }
                    return SequenceExtent.makeSequenceExtent(bindings);
                default:
                    return EmptySequence.getInstance();
            }
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * The two components must have the same system URI. Then line numbers are compared if both are
     * known (zero or more); otherwise generated IDs are compared, and both must be present.
     */
    public boolean hasSameLocation(SchemaStructure other) {
        if (!UserDefinedType.isSameURI(getSystemId(), other.getSystemId())) {
            return false;
        }
        if (getLineNumber() >= 0 && other.getLineNumber() >= 0) {
            return getLineNumber() == other.getLineNumber() && getColumnNumber() == other.getColumnNumber();
        } else {
            return generatedId != null && other.generatedId != null && generatedId.equals(other.generatedId);
        }
    }

}
