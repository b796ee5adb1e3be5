package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.Arrays;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.registry.ConstructorFunctionLibrary;
import net.sf.saxon.functions.registry.XPath20FunctionSet;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeSelector;
import net.sf.saxon.str.StringView;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.Whitespace;

/**
 * SchemaElement is an abstract superclass for all XSD elements in a schema document
 */

public abstract class SchemaElement extends ElementImpl {

    private SchemaNodeFactory factory;

    public static final int USE_DEFAULT_NS = 0;
    public static final int REQUIRE_TARGET_NS = 1;
    public static final int REQUIRE_NULL_NS = 2;
    public static final int USE_DEFAULT_NS_WITHOUT_IMPORT = 3;

    /**
     * Ask whether this element is a top-level component, that is, a child of xs:schema,
     * xs:redefine or xs:override
     */

    protected boolean isTopLevel() {
        NodeInfo parent = getParent();
        // Only a direct child of xs:schema, xs:redefine or xs:override counts as top-level; a
        // deeper descendant does not.
        return parent instanceof XSDSchema || parent instanceof XSDRedefine || parent instanceof XSDOverride;
    }

    public void setSchemaNodeFactory(SchemaNodeFactory factory) {
        this.factory = factory;
    }

    public SchemaNodeFactory getSchemaNodeFactory() {
        return factory;
    }

    /**
     * Process the attributes of this element and of all its schema element children, recursively
     *
     * @throws SchemaException if invalid attributes are found
     */

    public void processAllAttributes() throws SchemaException {
        // This element's attributes are prepared before any child's, so a child can rely on its
        // parent's attributes having already been processed.
        prepareAttributes();
        for (NodeInfo child : children(NodeSelector.of(SchemaElement.class::isInstance))) {
            ((SchemaElement)child).processAllAttributes();
        }
    }

    /**
     * Process the attributes associated with this element.
     *
     * @throws SchemaException if any attribute is invalid
     */

    protected abstract void prepareAttributes() throws SchemaException;


    /**
     * The allowed array must be sorted in ascending order, because Arrays.binarySearch gives
     * unreliable results on unsorted input and a permitted attribute could then be rejected.
     * Attributes in other non-null namespaces are accepted without a check.
     */
    public void allowAttributes(/*@NotNull*/ AttributeMap atts, /*@NotNull*/ String[] allowed) throws SchemaException {
        for(AttributeInfo att : atts) {
            NodeName attName = att.getNodeName();
            if (attName.hasURI(NamespaceUri.NULL)) {
                if (Arrays.binarySearch(allowed, attName.getLocalPart()) < 0) {
                    error("Attribute " + Err.wrap(attName.getLocalPart(), Err.ATTRIBUTE) +
                            " is not allowed on element " + Err.wrap(getDisplayName(), Err.ELEMENT));
                }
            } else if (attName.hasURI(NamespaceUri.SCHEMA)) {
                error("Attributes in the XML Schema namespace are not allowed");
            }
        }
    }

    public void requireAttribute(AttributeMap atts, String required) throws SchemaException {
        if (atts.getValue(NamespaceUri.NULL, required) == null) {
            missingAttribute(required);
        }
    }

    /**
     * Validate the subtree rooted at this node against the appropriate schema
     *
     * @param compiler the schema compiler
     * @throws SchemaException if errors are found
     */

    public void validateSubtree(SchemaCompiler compiler) throws SchemaException {
        // Order matters: text is rejected first, then this element is checked, then its children,
        // and postValidate runs only after every descendant has been validated.
        checkNoTextNodes();
        validate(compiler);
        validateChildren(compiler);
        postValidate(compiler);
    }

    /**
     * Check there are no text nodes present as children of this element.
     *
     * @throws SchemaException if any text content is found
     */

    private void checkNoTextNodes() throws SchemaException {
        // Text is reported against the nearest preceding schema element sibling, or this element
        // if there is none, so the error location points close to the stray text.
        SchemaElement prev = this;
        for (NodeInfo n : children()) {
            if (n instanceof SchemaElement) {
                prev = (SchemaElement)n;
            }
            if (n.getNodeKind() == Type.TEXT) {
                prev.error("Character data is not allowed as a child of " + Err.wrap(getDisplayName()));
            }
        }
    }

    /**
     * Validate all the schema element children of this element.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if errors are found
     */

    protected void validateChildren(SchemaCompiler compiler) throws SchemaException {
        for(NodeInfo child : children(NodeSelector.of(SchemaElement.class::isInstance))) {
            ((SchemaElement)child).validateSubtree(compiler);
        }

    }

    /**
     * Validate this element itself.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if errors are found
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {}


    /**
     * Perform validation of the element after validating all its descendants.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if errors are found
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {}

    /**
     * Get the containing XSDSchema element
     *
     * @return the containing xs:schema element
     * @throws SchemaException if there is no containing xs:schema ancestor
     */

    public XSDSchema getXSDSchema() throws SchemaException {
        NodeInfo n = this;
        do {
            if (n instanceof XSDSchema) {
                return (XSDSchema) n;
            }
            n = n.getParent();
        } while (n != null);
        throw new SchemaException("Node does not have an xs:schema ancestor");
    }

    /**
     * Get the containing SingleNamespaceSchema
     *
     * @return the containing SingleNamespaceSchema
     * @throws SchemaException if there is no containing xs:schema ancestor
     */

    public SingleNamespaceSchema getSchema() throws SchemaException {
        return getXSDSchema().getSchema();
    }

    /**
     * Get the containing complex type declaration
     *
     * @return the containing xs:complexType element, as a node on the TypeTree
     * @throws SchemaException if there is no containing xs:complexType element
     */

    /*@Nullable*/
    protected UserComplexType getContainingComplexType() throws SchemaException {
        NodeInfo parent = getParent();
        while (true) {
            if (parent instanceof XSDComplexType) {
                return ((XSDComplexType)parent).getComplexType();
            }
            if (parent == null) {
                throw new SchemaException("Found " + Err.wrap(getDisplayName(), Err.ELEMENT) + " with no xs:complexType ancestor");
            }
            parent = parent.getParent();
        }
    }

    /**
     * Get the containing simple type declaration
     *
     * @return the containing xs:simpleType element, as a node on the TypeTree
     * @throws SchemaException if there is no containing xs:simpleType element
     */

    /*@Nullable*/
    protected SimpleTypeDefinition getContainingSimpleType() throws SchemaException {
        NodeInfo parent = getParent();
        while (true) {
            if (parent instanceof XSDSimpleType) {
                return ((XSDSimpleType)parent).getSimpleTypeDefinition();
            }
            if (parent == null) {
                throw new SchemaException("Found " + Err.wrap(getDisplayName()) + " with no xs:simpleType ancestor");
            }
            parent = parent.getParent();
        }
    }

    protected NamespaceResolver makeNamespaceContext() {
        return getAllNamespaces();
    }

    /**
     * Check whether a built-in type may be used in the given role
     *
     * @param fp use {@link net.sf.saxon.om.StandardNames} constants such as   StandardNames.XS_STRING
     * @param name the local part of the type name, used for formatting an error message
     * @param role for example "an atomic type"
     * @throws SchemaException if the type is not permitted
     */

    public void checkPermittedType(int fp, String name, String role) throws SchemaException {
        if (fp == 634 || fp == 633) {
            if (getConfiguration().getXsdVersion() == Configuration.XSD10) {
                warning("Type " + name + " is recognized by Saxon but is not interoperable");
            }
        } else if (fp == 565) {
            // xs:dateTimeStamp
            if (getConfiguration().getXsdVersion() == Configuration.XSD10) {
                error("Type xs:dateTimeStamp requires XSD 1.1 support to be enabled");
            }
        } else if (fp == 631 || fp == 630) {
            error("Type " + name +
                    " cannot be used as " + role);
        } else if (fp == 632) {
            // xs:anyAtomicType
            if (getConfiguration().getXsdVersion() == Configuration.XSD10) {
                error("Type xs:anyAtomicType requires XSD 1.1 support to be enabled");
            }
        }
    }

    /**
     * Process an attribute value of type xs:boolean
     *
     * @param name  the attribute name (for use in error messages)
     * @param value the attribute value
     * @return the boolean value of the attribute
     * @throws SchemaException if not valid as a boolean
     */

    public boolean parseBooleanAttribute(/*@NotNull*/ String name, String value) throws SchemaException {
        value = Whitespace.trim(value);
        if (value.equals("true") || value.equals("1")) {
            return true;
        } else if (value.equals("false") || value.equals("0")) {
            return false;
        } else {
            invalidAttributeValue(name, value, "Must be true(1) or false(0)");
            return false;
        }
    }

    /**
     * Report a schema validation error, with an error code
     * designating a schema processing error
     *
     * @param err the error message
     * @throws SchemaException to abort schema processing
     */

    protected void error(String err) throws SchemaException {
        // The error count is incremented even when no reporter is configured, and in that case
        // this method returns normally. Processing stops only if the reporter sets a termination
        // message.
        ErrorReporter reporter = getSchemaNodeFactory().getPipelineConfiguration().getErrorReporter();
        try {
            // Every schema element is expected to sit under an xs:schema, so a missing ancestor is
            // treated as an internal inconsistency, not a schema error.
            getXSDSchema().incrementErrorCount();
        } catch (SchemaException e2) {
            throw new IllegalStateException("Schema document contains no xs:schema element. Problem occurred while reporting error: " +
                    e2.getMessage());
        }
        if (reporter != null) {
            XmlProcessingIncident incident = new XmlProcessingIncident(err, "SXSQ0001", this);
            reporter.report(incident);
            if (incident.getTerminationMessage() != null) {
                throw new SchemaException(incident.getTerminationMessage());
            }
        }
    }

    /**
     * Report a schema validation error; if there is no error reporter, the exception is thrown
     *
     * @param exception the exception to be reported
     * @throws SchemaException to abort schema processing
     */

    protected void error(SchemaException exception) throws SchemaException {
        // Unlike error(String), this overload rethrows the supplied exception when there is no
        // reporter, so the caller never silently continues in that case.
        ErrorReporter reporter = getSchemaNodeFactory().getPipelineConfiguration().getErrorReporter();
        try {
            getXSDSchema().incrementErrorCount();
        } catch (SchemaException e2) {
            throw new IllegalStateException("Schema document contains no xs:schema element. Problem occurred while reporting error: " +
                    exception.getMessage());
        }
        if (reporter != null) {
            XmlProcessingException p = new XmlProcessingException(exception);
            reporter.report(p);
            if (p.getTerminationMessage() != null) {
                throw new SchemaException(p.getTerminationMessage());
            }
        } else {
            throw exception;
        }
    }

    /**
     * Report a warning, with error code SXWN9018.
     *
     * @param err the message for the warning
     * @throws SchemaException if the error reporter requests termination
     */

    protected void warning(String err) throws SchemaException {
        // Warnings do not increment the schema error count, and they are dropped when no reporter
        // is configured.
        XmlProcessingIncident exception = new XmlProcessingIncident(err, "SXWN9018", this).asWarning();
        ErrorReporter reporter = getSchemaNodeFactory().getPipelineConfiguration().getErrorReporter();
        if (reporter == null) {
            return;
        }
        reporter.report(exception);
        if (exception.getTerminationMessage() != null) {
            throw new SchemaException(exception.getTerminationMessage());
        }
    }

    /**
     * Get the fingerprint of a name used in this document
     *
     * @param name      the supplied name, a lexical QName which might have a prefix
     * @param option    controls the defaulting, either USE_DEFAULT_NS, REQUIRE_TARGET_NS, REQUIRE_NULL_NS,
     *                  USE_DEFAULT_NS_WITHOUT_IMPORT
     * @return the name pool fingerprint of the name
     * @throws SchemaException if no namespace prefix is declared, or if the namespace containing the
     *                         name is not the namespace of the containing schema document or an imported document.
     * @see SchemaElement#REQUIRE_TARGET_NS
     * @see #REQUIRE_NULL_NS
     */

    protected int getFingerprint(/*@NotNull*/ String name, int option) throws SchemaException {
        // Allocating the fingerprint adds the name to the name pool if it is not already present.
        StructuredQName qname = getComponentName(name, option);
        NamePool pool = getNamePool();
        return pool.allocateFingerprint(qname.getNamespaceUri(), qname.getLocalPart());
    }

    /**
     * Get the QName (expanded QName or EQName) of a name used in this document
     *
     * @param name      the supplied name, a lexical QName which might have a prefix
     * @param option    controls the defaulting, either USE_DEFAULT_NS, REQUIRE_TARGET_NS, REQUIRE_NULL_NS,
     *                  USE_DEFAULT_NS_WITHOUT_IMPORT
     * @return the StructuredQName identifying the component
     * @throws SchemaException if no namespace prefix is declared, or if the namespace containing the
     *                         name is not the namespace of the containing schema document or an imported document.
     * @see SchemaElement#REQUIRE_TARGET_NS
     * @see #REQUIRE_NULL_NS
     */

    protected StructuredQName getComponentName(/*@NotNull*/ String name, int option) throws SchemaException {
        try {
            XSDSchema root = getXSDSchema();
            String[] parts = NameChecker.getQNameParts(Whitespace.trim(name));
            NamespaceUri uri = null;
            // A name with no prefix is resolved according to the option. USE_DEFAULT_NS and
            // USE_DEFAULT_NS_WITHOUT_IMPORT use the default namespace. A chameleon schema document
            // falls back to its target namespace when no default namespace is declared.
            if (parts[0].isEmpty()) {
                if (option == USE_DEFAULT_NS || option == USE_DEFAULT_NS_WITHOUT_IMPORT) {
                    uri = getURIForPrefix("", true);
                    if (uri==NamespaceUri.NULL && root.isChameleon()) {
                        uri = root.getTargetNamespace();
                    }
                } else if (option == REQUIRE_TARGET_NS) {
                    // A local targetNamespace attribute on this element takes precedence over the
                    // schema document's target namespace.
                    String target = getAttributeValue(NamespaceUri.NULL, "targetNamespace");
                    if (target == null) {
                        uri = root.getTargetNamespace();
                    } else {
                        uri = NamespaceUri.of(target);
                    }
                } else if (option == REQUIRE_NULL_NS) {
                    uri = NamespaceUri.NULL;
                }
            } else {
                // Under REQUIRE_TARGET_NS and REQUIRE_NULL_NS the namespace is fixed, so any
                // prefix at all is rejected.
                if (option == REQUIRE_TARGET_NS || option == REQUIRE_NULL_NS) {
                    throw new SchemaException("No namespace prefix is allowed in this name " + Err.wrap(name));
                }
                uri = getURIForPrefix(parts[0], true);
            }
            if (uri == null) {
                throw new SchemaException("Undeclared namespace prefix in " + Err.wrap(name));
            }

            // The import check applies only to USE_DEFAULT_NS. The XSD and XSI namespaces are
            // always accepted, as are the target namespace and imported namespaces.
            if (option == USE_DEFAULT_NS) {
                // only here does the component have to be visible in the schema being compiled
                if (!root.getTargetNamespace().equals(uri) && !root.isImportedNamespace(uri)
                        && !uri.equals(NamespaceUri.SCHEMA) && !uri.equals(NamespaceUri.SCHEMA_INSTANCE)) {
                    throw new SchemaException("Cannot reference schema components in " +
                            (uri.isEmpty() ? "the null namespace" : "namespace " + uri) +
                            " as it has not been imported");
                }
            }
            return new StructuredQName(parts[0], uri, parts[1]);

        } catch (QNameException err) {
            // A malformed lexical QName is reported as a SchemaException carrying the same
            // message.
            throw new SchemaException(err.getMessage());
        }
    }

    /**
     * Check that the node has no child elements except an optional xs:annotation
     *
     * @throws SchemaException if there are child elements other than an optional xs:annotation
     */

    protected void checkOnlyChildIsAnnotation() throws SchemaException {
        boolean foundAnnotation = false;
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            // xs:annotation
            if (fp == 578) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                foundAnnotation = true;
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Report an element that is not allowed as a child of the current element
     *
     * @param child the disallowed child (which may be a text node)
     */

    protected void illegalElement(NodeInfo child) throws SchemaException {
        if (child.getNodeKind() != Type.TEXT) {
            if (child instanceof XSDSchema) {
                error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
            } else if (child instanceof SchemaElement) {
                ((SchemaElement)child).error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
            } else {
                error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
            }
        }
    }

    /**
     * Report duplicate occurrence of an element declared to be allowed only once
     *
     * @param name the element name
     */

    protected void duplicateElement(String name) throws SchemaException {
        error("Only one " + Err.wrap(name, Err.ELEMENT) +
                " is allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Report duplicate declaration of an element or attribute declaration
     *
     * @param category either attribute or element
     * @param name     the local name
     */

    protected void duplicate(/*@NotNull*/ String category, String name) throws SchemaException {
        error("The schema already contains " + indefiniteArticle(category, "a") + ' ' + category + " named " + Err.wrap(name));
    }

    protected void mutuallyExclusive(String name1, String name2) throws SchemaException {
        if (name1.equals(name2)) {
            duplicateElement(name1);
        } else {
            error("The " + Err.wrap(name1, Err.ELEMENT) + " and " +
                    Err.wrap(name2, Err.ELEMENT) + " elements must not both appear as children of the same " + Err.wrap(getDisplayName(), Err.ELEMENT));
        }
    }

    protected void mutuallyExclusiveElementAndAttribute(String elem, String att) throws SchemaException {
        error(indefiniteArticle(elem, "A") + ' ' + Err.wrap(elem, Err.ELEMENT) + " element must not appear as a child of " +
                indefiniteArticle(getDisplayName(), "a") + ' ' + Err.wrap(getDisplayName(), Err.ELEMENT) +
                " with " + indefiniteArticle(att, "a") + ' ' + Err.wrap(att, Err.ATTRIBUTE) + " attribute");
    }

    protected void mutuallyExclusiveAttributes(String name1, String name2) throws SchemaException {
        error("The " + Err.wrap(name1, Err.ATTRIBUTE) +
                " and " + Err.wrap(name2, Err.ATTRIBUTE) +
                " attributes must not both appear on the same " + Err.wrap(getDisplayName(), Err.ELEMENT) + " element");
    }

    /**
     * Check whether two attributes are both present on the current element (and error if so)
     *
     * @param name1 first attribute name
     * @param name2 second attribute name
     * @throws SchemaException if both names are present on the current element.
     */

    protected void checkMutuallyExclusiveAttributes(String name1, String name2) throws SchemaException {
        AttributeMap atts = attributes();
        if (atts.getValue(NamespaceUri.NULL, name1) != null &&
                atts.getValue(NamespaceUri.NULL, name2) != null) {
            mutuallyExclusiveAttributes(name1, name2);
        }
    }

    protected void mustPrecede(String name1, String name2) throws SchemaException {
        error("The " + Err.wrap(name1, Err.ELEMENT) + " must come before the " + Err.wrap(name2, Err.ELEMENT) + " element");
    }

    protected void mustBeFirstElement(String name) throws SchemaException {
        error(indefiniteArticle(name, "A") + ' ' + Err.wrap(name, Err.ELEMENT) + " element is allowed only as the first child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Generate an article (a/an) appropriate to the English word that follows. Words starting
     * with a vowel, "xs" or "xml" get "n" appended to the supplied article.
     *
     * @param word    the English word that the article is needed for
     * @param article the basic article, normally "a" or "A", to be appropriately modified
     * @return the selected article
     */

    protected String indefiniteArticle(/*@NotNull*/ String word, String article) {
        // The word must be non-empty, otherwise charAt(0) throws an exception. For example,
        // "xs:element" gets "an", and "xml:lang" gets "an".
        if ("aeiouAEIOU".indexOf(word.charAt(0)) >= 0) {
            article += "n";
        } else {
            if (word.startsWith("xs")) {
                article += "n";
            } else if (word.startsWith("xml")) {
                article += "n";
            }
        }
        return article;
    }

    /**
     * Report an invalid attribute value
     *
     * @param name    the attribute name
     * @param value   the attribute value
     * @param message further information about the error
     */

    public void invalidAttributeValue(/*@NotNull*/ String name, String value, String message) throws SchemaException {
        String s = "The value " + Err.wrap(value, Err.VALUE) + " is not valid for the " + Err.wrap(name, Err.ATTRIBUTE) +
                " attribute of " + Err.wrap(getDisplayName(), Err.ELEMENT);
        if (message != null) {
            s += ". " + message;
        }
        error(s);
    }

    /**
     * Report a missing attribute error
     *
     * @param name the name of the missing attribute
     */

    public void missingAttribute(/*@NotNull*/ String name) throws SchemaException {
        String s = "The required attribute " + Err.wrap(name, Err.ATTRIBUTE) + " is missing from the " +
                Err.wrap(getDisplayName(), Err.ELEMENT) + " element";
        error(s);

    }

    /**
     * Report a missing child element error
     *
     * @param name the name of the missing element
     */

    public void missingChildElement(/*@NotNull*/ String name) throws SchemaException {
        String s = "The " + Err.wrap(getDisplayName(), Err.ELEMENT) + " element must have a child " +
                Err.wrap(name, Err.ELEMENT) + " element";
        error(s);

    }

    /**
     * Parse the "block" or "final" attribute of an element declaration
     *
     * @param attrName the attribute name (used in error messages)
     * @param finalValue the attribute which contains a list of tokens
     * @param allowed    bitmask representing the list of allowed tokens
     * @return the allowed tokens, as a bitmask
     */

    public int parseFinalOrBlock(/*@NotNull*/ String attrName, /*@NotNull*/ String finalValue, int allowed) throws SchemaException {
        // "#all" returns the whole allowed mask, for example 31 when every method is allowed. An
        // empty or all-whitespace value yields 0.
        if (Whitespace.trim(finalValue).equals("#all")) {
            return allowed;
        }
        int result = 0;
        int v;
        StringTokenizer tokenizer = new StringTokenizer(finalValue, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // each derivation method maps to a bit in the result mask
            switch (token) {
                case "substitution":
                    v = 16;
                    break;
                case "extension":
                    v = 2;
                    break;
                case "restriction":
                    v = 1;
                    break;
                case "list":
                    v = 8;
                    break;
                case "union":
                    v = 4;
                    break;
                default:
                    String err = "Invalid " + Err.wrap(attrName, Err.ATTRIBUTE) + " value " + Err.wrap(token, Err.VALUE);
                    // On any bad token the whole attribute yields 0, discarding bits already
                    // collected from earlier tokens.
                    error(err);
                    return 0;
            }
            // A token is rejected if its bit is outside the allowed mask. For example, "list" (8)
            // with allowed = 3 gives 8 & ~3 = 8, which is not zero. "extension restriction" with
            // allowed = 3 returns 2 | 1 = 3.
            if ((v & (~allowed)) != 0) {
                String err = "The " + Err.wrap(attrName, Err.ATTRIBUTE) +
                        " value " + Err.wrap(token, Err.VALUE) + " is not allowed here";
                error(err);
                return 0;
            }
            result |= v;
        }
        return result;
    }

    /**
     * Process the id attribute if present.
     * @throws SchemaException if the attribute is not valid or if the id value is duplicated
     */

    public void processId() throws SchemaException {
        String id = attributes().getValue(NamespaceUri.NULL, "id");
        if (id != null) {
            // registerId reports a duplicate by returning an exception rather than throwing it, so
            // the error goes through the normal reporting path with this element as its location.
            SchemaException err = getSchemaNodeFactory().registerId(id, this);
            if (err != null) {
                err.setLocation(this);
                error(err);
            }
        }
    }

    /**
     * Create a name for an anonymous type
     *
     * @return the generated name
     */

    /*@NotNull*/
    protected NodeName allocateAnonymousTypeCode() {

        // The name is built from the name of the nearest preceding or ancestor top-level component,
        // the number of nodes examined to find it, the line number of this element, and the last
        // path segment of the module's system ID. A numeric suffix is added if the name would
        // otherwise clash with one already allocated.
        AxisIterator iter = iterateAxis(AxisInfo.PRECEDING_OR_ANCESTOR, NodeKindTest.ELEMENT);
        // This keeps the last path segment of the system ID, stripping a trailing slash first. For
        // example, "file:/a/b/x.xsd/" becomes "x.xsd", and "file:/a/b/" becomes "b".
        String moduleName = this.getSystemId();
        int slash;
        while ((slash = moduleName.indexOf('/')) >= 0) {
            if (slash == moduleName.length()-1) {
                moduleName = moduleName.substring(0, slash);
            } else {
                moduleName = moduleName.substring(slash+1);
            }
        }
        // If the segment is not a valid NMTOKEN it is replaced by "module" plus its hash code, so
        // the generated name stays a legal name.
        if (!NameChecker.isValidNmtoken(StringView.of(moduleName))) {
            moduleName = "module" + moduleName.hashCode();
        }
        // hash is to avoid strange characters in the name
        int count = 0;
        String topname = "";
        int tries = 0;
        while (true) {
            // The cast assumes every preceding or ancestor element in the schema document is a
            // SchemaElement.
            SchemaElement node = (SchemaElement) iter.next();
            // count is incremented before the null test, so when no top-level component is found
            // it is one more than the number of elements examined.
            count++;
            if (node == null) {
                break;
            }
            if (node.isTopLevel()) {
                AttributeMap atts = node.attributes();
                topname = atts.getValue(NamespaceUri.NULL, "name");
                if (topname == null) {
                    topname = "";
                }
                break;
            }
        }
        NamePool pool = getNamePool();
        // For example, topname "order", count 3, line 12 and module "x.xsd" give
        // "order_anonymous_type_3_at_line_12_of_x.xsd".
        String baseName = topname + "_anonymous_type_" + count + "_at_line_" + getLineNumber() + "_of_" + moduleName;
        String name = baseName;
        // On a clash the suffixes _1, _2 and so on are tried until the name is unused in the
        // anonymous namespace, so every generated type name is unique within the name pool.
        while (pool.getFingerprint(NamespaceUri.ANONYMOUS, name) != -1) {
            tries++;
            name = baseName + '_' + tries;
        }
        int fp = getNamePool().allocateFingerprint(NamespaceUri.ANONYMOUS, name);
        return new FingerprintedQName("anon", NamespaceUri.ANONYMOUS, name, fp);
    }

    /**
     * parse the maxOccurs attribute of a particle
     *
     * @param attValue raw value of the maxOccurs attribute
     * @return the numeric value of the attribute if valid, or -1 to represent "unbounded"
     * @throws SchemaException if the value is not valid.
     */

    public int processMaxOccurs(String attValue) throws SchemaException {
        attValue = Whitespace.trim(attValue);
        // -1 stands for "unbounded" and is also the value returned after any reported error, so
        // callers cannot tell the two apart.
        if (attValue.equals("unbounded")) {
            return -1;
        } else {
            try {
                ConversionResult maxOccursValue = IntegerValue.stringToInteger(attValue);
                if (maxOccursValue instanceof ValidationFailure) {
                    invalidAttributeValue("maxOccurs", attValue, "Must be numeric or 'unbounded'");
                    return -1;
                }
                // Values above Integer.MAX_VALUE become unbounded with a warning, rather than an
                // error.
                if (((IntegerValue) maxOccursValue).compareTo(Integer.MAX_VALUE) > 0) {
                    warning("maxOccurs value exceeds Saxon limits: taken as unbounded");
                    return -1;
                }
                if (((IntegerValue) maxOccursValue).compareTo(0) < 0) {
                    invalidAttributeValue("maxOccurs", attValue, "The value is negative");
                    return -1;
                }
                return (int)((IntegerValue) maxOccursValue).longValue();
            } catch (XPathException err) {
                invalidAttributeValue("maxOccurs", attValue, "Must be numeric or 'unbounded'");
                return -1;
            }
        }
    }

    /**
     * parse the minOccurs attribute of a particle
     *
     * @param attValue the raw value of the attribute
     * @return the numeric value of the attribute, or -1 if the value is invalid
     */

    public int processMinOccurs(String attValue) throws SchemaException {
        attValue = Whitespace.trim(attValue);
        try {
            ConversionResult minOccursValue = IntegerValue.stringToInteger(attValue);
            if (minOccursValue instanceof ValidationFailure) {
                invalidAttributeValue("minOccurs", attValue, "Must be numeric");
                return -1;
            }
            // Values too large for an int are clamped to Integer.MAX_VALUE with a warning.
            // Negative or non-numeric values are reported and give -1.
            if (((IntegerValue) minOccursValue).compareTo(Integer.MAX_VALUE) > 0) {
                warning("minOccurs value exceeds Saxon limits: taken as " + Integer.MAX_VALUE);
                return Integer.MAX_VALUE;
            }
            if (((IntegerValue) minOccursValue).compareTo(0) < 0) {
                invalidAttributeValue("minOccurs", attValue, "The value is negative");
                return -1;
            }
            return (int) ((IntegerValue) minOccursValue).longValue();
        } catch (XPathException err) {
            invalidAttributeValue("minOccurs", attValue, "Must be numeric");
            return -1;
        }
    }

    /**
     * Check the content model of an element as defined by the particles in its child elements
     *
     * @param stateTerms   a two-dimensional array such that stateTerms[i] gives the list of acceptable
     *                     terms in state i
     * @param stateTargets a corresponding two-dimensional array such that stateTargets[i] gives the list
     *                     of target states; stateTargets[i][j] identifies the target state when a child
     *                     element is matched against stateTerms[i][j]
     * @param allowWildcards if true, a child element not in the XML Schema namespace may match a
     *                       wildcard term (-1) in the content model
     * @throws SchemaException if the content model does not match
     */

    protected void checkContentModel(/*@NotNull*/ final int[][] stateTerms,
                                     /*@NotNull*/ final int[][] stateTargets,
                                     boolean allowWildcards)
            throws SchemaException {
        NamePool pool = getNamePool();
        int state = 0;
        // iterate over the children in the source document
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeImpl child;
        while ((child = (NodeImpl) iter.next()) != null) {
            int fp = child.getFingerprint();
            // state indexes both arrays, and each target must be a valid row index. State 0 is the
            // start state.
            int[] terms = stateTerms[state];
            int[] targets = stateTargets[state];
            boolean ok = false;
            // check for a match with the permitted terms
            for (int i = 0; i < terms.length; i++) {
                if (fp == terms[i]) {
                    state = targets[i];
                    ok = true;
                    break;
                }
            }
            // check for a match with a wildcard, if permitted
            if (!ok && allowWildcards && !NamespaceUri.SCHEMA.equals(child.getNamespaceUri())) {
                for (int i = 0; i < terms.length; i++) {
                    if (terms[i] == -1) {
                        state = targets[i];
                        ok = true;
                        break;
                    }
                }
                if (ok) {
                    continue;
                }
            }
            // After a mismatch the state is left unchanged and checking continues with the next
            // child, so several errors can be reported in one pass.
            if (!ok) {
                StringBuilder msg = new StringBuilder(64);
                if (child.getNodeKind() == Type.ELEMENT) {
                    msg.append("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                            " cannot appear here: expected ");
                    if (terms.length == 0) {
                        msg.append("no more child elements");
                    } else if (terms.length == 1) {
                        msg.append(terms[0] == -1 ? "*" : pool.getEQName(terms[0]));
                    } else {
                        msg.append("one of {");
                        for (int i = 0; i < terms.length; i++) {
                            msg.append(terms[i] == -1 ? "*" : pool.getEQName(terms[i]));
                            msg.append(i == terms.length - 1 ? "}" : ", ");
                        }
                    }
                    // " or nothing" is added only when the current state could legitimately end
                    // the content.
                    if (isFinalState(state) && terms.length > 0) {
                        msg.append(" or nothing");
                    }
                } else {
                    msg.append("Text node '" + Err.wrap(child.getUnicodeStringValue()) + "' cannot appear here");
                }
                if (child instanceof  SchemaElement) {
                    ((SchemaElement)child).error(msg.toString());
                } else {
                    error(msg.toString());
                }
            }
        }
        // The incomplete-content failure is thrown directly rather than going through error(), so
        // it always aborts processing even when a reporter is configured.
        if (!isFinalState(state)) {
            throw new SchemaException("Content of element is incomplete");
        }
    }

    /**
     * Test whether a given state is a valid final state in the content model.
     * Overridden in subclasses to accept additional final states, such as a missing xs:all
     * @param state the state number
     * @return true if the state is one in which the processing of particles can end
     */

    protected boolean isFinalState(int state) {
        // By default no state is final, so any subclass using checkContentModel must override this
        // method or every content model will be reported as incomplete.
        return false;
    }

    /**
     * Parse the list of constraints appearing in a namespace constraints attribute
     *
     * @param attValue attribute value
     * @param wildcard the {@link Wildcard}
     * @throws SchemaException if the contents of the attribute are invalid
     */

    protected void processAllowedNamespaces(/*@NotNull*/ String attValue, /*@NotNull*/ Wildcard wildcard) throws SchemaException {
        StringTokenizer tokenizer = new StringTokenizer(attValue, " \t\n\r", false);
        int count = tokenizer.countTokens();
        // An empty or all-whitespace value means that no namespace at all is allowed.
        if (count == 0) {
            wildcard.setNoNamespacesAllowed();
        } else while (tokenizer.hasMoreTokens()) {
            String ns = tokenizer.nextToken();
            // ##any and ##other are permitted only as the sole token. When they appear in a longer
            // list, the error is reported and the remaining tokens are ignored.
            if (count > 1 && (NAMESPACE_ANY.equals(ns) || NAMESPACE_OTHER.equals(ns))) {
                error(ns + " is not valid when multiple namespaces are listed.");
                return;
            }
            if (ns.equals(NAMESPACE_TARGET)) {
                wildcard.addAllowedNamespace(getXSDSchema().getTargetNamespace());
            } else if (ns.equals(NAMESPACE_LOCAL)) {
                wildcard.addAllowedNamespace(NamespaceUri.NULL);
            } else if (ns.equals(NAMESPACE_OTHER)) {
                wildcard.addDisallowedNamespace(NamespaceUri.NULL);
                wildcard.addDisallowedNamespace(getXSDSchema().getTargetNamespace());
            } else if (ns.equals(NAMESPACE_ANY)) {
                // no constraint to add
            } else if (ns.contains("##")) {
                error("Invalid namespace URI " + Err.wrap(ns));
            } else {
                wildcard.addAllowedNamespace(NamespaceUri.of(ns));
            }
        }
    }

    /**
     * Parse the list of disallowed namespaces appearing in a disallowedNamespaces attribute
     * of a wildcard.
     *
     * @param attValue attribute value
     * @param wildcard the {@link Wildcard}
     * @throws SchemaException if there are invalid namespace URIs present in the list
     */

    protected void processDisallowedNamespaces(/*@NotNull*/ String attValue, /*@NotNull*/ Wildcard wildcard) throws SchemaException {
        StringTokenizer tokenizer = new StringTokenizer(attValue, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String ns = tokenizer.nextToken();
            if (ns.equals(NAMESPACE_TARGET)) {
                wildcard.addDisallowedNamespace(getXSDSchema().getTargetNamespace());
            } else if (ns.equals(NAMESPACE_LOCAL)) {
                wildcard.addDisallowedNamespace(NamespaceUri.NULL);
            } else if (ns.contains("##")) {
                error("Invalid namespace URI " + Err.wrap(ns));
            } else {
                wildcard.addDisallowedNamespace(NamespaceUri.of(ns));
            }
        }
    }

    protected void processDisallowedQNames(/*@NotNull*/ String attValue, /*@NotNull*/ Wildcard wildcard) throws SchemaException {
        StringTokenizer tokenizer = new StringTokenizer(attValue, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String qname = tokenizer.nextToken();
            if (qname.equals("##defined")) {
                wildcard.setDisallowDefinedNames(true);
            } else if (qname.equals("##definedSibling")) {
                wildcard.setDisallowDefinedSiblings(true);
            } else {
                int fp = -1;
                try {
                    // An unresolvable name is reported and skipped, so the remaining names in the
                    // list are still processed.
                    fp = getFingerprint(qname, USE_DEFAULT_NS_WITHOUT_IMPORT);
                } catch (SchemaException e) {
                    error(e.getMessage());
                    continue;
                }
                NamespaceUri uri = getNamePool().getURI(fp);
                // A name outside the wildcard's namespaces is reported, but it is still added to
                // the disallowed list.
                if (!wildcard.matches(uri)) {
                    error("QName " +
                            Err.wrap(qname, 6) +
                            " is in a namespace that is not allowed by the wildcard");
                }
                wildcard.addDisallowedQName(fp);
            }
        }
    }

    /**
     * Check that a local targetNamespace attribute on this element or attribute declaration
     * meets the constraints imposed.
     * @param elementOrAttribute either "element" or "attribute" depending which is being processed
     * @throws SchemaException if any constraint on the use of targetNamespace is violated
     */

    public void checkLocalTargetNamespace(String elementOrAttribute) throws SchemaException {
        // ancestor xs:restriction
        AxisIterator ancestors = iterateAxis(AxisInfo.ANCESTOR, new NameTest(Type.ELEMENT, 616, getNamePool()));
        // Only the nearest ancestor of each kind is examined. The restriction and the complex type
        // are located independently of each other.
        NodeInfo restriction = ancestors.next();
        if (restriction == null) {
            error("A local targetNamespace is allowed only for an " + elementOrAttribute + " declared within an xs:restriction");
        } else {
            // ancestor xs:complexType
            ancestors = iterateAxis(AxisInfo.ANCESTOR, new NameTest(Type.ELEMENT, 588, getNamePool()));
            NodeInfo complexType = ancestors.next();
            if (complexType == null) {
                error("A local targetNamespace is allowed only within a complex type restriction");
            } else {
                UserComplexType ct = ((XSDComplexType)complexType).getComplexType();
                // base type xs:anyType
                if (ct != null && ct.getBaseTypeFingerprint() == 572) {
                    error("A local targetNamespace is not allowed on an " + elementOrAttribute + " within a restriction of xs:anyType");
                }
            }

        }
    }

    protected static final String NAMESPACE_ANY = "##any";
    protected static final String NAMESPACE_LOCAL = "##local";
    protected static final String NAMESPACE_OTHER = "##other";
    protected static final String NAMESPACE_TARGET = "##targetNamespace";


    /**
     * Class to create a suitable XPath static context for parsing expressions in XSD
     * assertions and type alternatives: the special features are that (a) all namespaces
     * in scope on the schema element are available, and (b) schema components are available
     * for reference.
     */

    protected static class XPathStaticContext extends IndependentContext {

        final private SchemaElement schemaElement;

        /**
         * Create the static context
         *
         * @param schemaElement the element in the schema document against which the XPath expression
         *                      appears, used to resolve namespace prefixes
         */

        public XPathStaticContext(SchemaElement schemaElement) {
            // The context is always schema-aware, and it is fixed at XPath 2.0 level regardless of
            // configuration.
            super(schemaElement.getConfiguration());
            this.schemaElement = schemaElement;
            Configuration config = schemaElement.getConfiguration();
            // Always schema-aware
            getPackageData().setSchemaAware(true);
            FunctionLibraryList lib = new FunctionLibraryList();
            lib.addFunctionLibrary(XPath20FunctionSet.getInstance());
            lib.addFunctionLibrary(getConfiguration().getBuiltInExtensionLibraryList(31));
            lib.addFunctionLibrary(new ConstructorFunctionLibrary(getConfiguration()));
            lib.addFunctionLibrary(config.getIntegratedFunctionLibrary());
            config.addExtensionBinders(lib);
            setFunctionLibrary(lib);
            setXPathLanguageLevel(20);
        }

        @Override
        public NamespaceResolver getNamespaceResolver() {
            // Prefixes resolve using every namespace in scope on the schema element, not only the
            // declarations made on that element itself.
            return schemaElement.getAllNamespaces();
        }

        @Override
        public Executable getExecutable() {
            try {
                return schemaElement.getXSDSchema().getExecutable();
            } catch (SchemaException err) {
                // This returns null when the element has no xs:schema ancestor, instead of
                // throwing.
                return null;
            }
        }
    }

}
