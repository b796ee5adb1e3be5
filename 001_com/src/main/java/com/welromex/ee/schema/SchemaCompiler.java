package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaDocumentTransformer;
import com.welromex.ee.schema.sdoc.SchemaElement;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.XSDSchema;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AnyURIValue;

/**
 * Orchestrates the compilation of an XSD schema: reading the schema documents, validating the schema
 * components, and building and checking the finite state machines that represent content models.
 * <p>
 * The SchemaCompiler holds information that is needed during the compilation of a schema.
 */


public class SchemaCompiler {

    private final EnterpriseConfiguration config;
    private PreparedSchema preparedSchema;
    private int[] occurrenceLimits;

    private final SchemaURIResolver schemaURIResolver;
    // The URI resolver used to resolve xsd:include and xsd:import requests
    private ErrorReporter errorReporter;

    private HashMap<IdentityConstraintReference, SchemaType> identityConstraintsAwaitingTypeChecking = null;
    private int errorCount = 0;

    private int xsdlVersion = 10;
    private final boolean allowDanglingReferences;

    // map of URI+targetNamespace to XSDSchema for each XSD document already read
    private final HashMap<String, XSDSchema> documentsAlreadyRead = new HashMap<>(10);
    private final HashSet<String> documentsBeingRead = new HashSet<>(10);

    private PipelineConfiguration pipelineConfiguration;

    private SchemaDocumentTransformer chameleonTransformer = null;
    private SchemaDocumentTransformer overrideTransformer = null;

    private final Set<String> componentsReportedMissing = new HashSet<>();

    private Set<UserComplexType> scheduledForAutomaton = new HashSet<>();
    private Set<UserComplexType[]> scheduledForAutomatonCheck = new HashSet<>();


    /**
     * Create a SchemaCompiler. The SchemaCompiler holds all the information that is needed while
     * a schema is being compiled.
     */

    public SchemaCompiler(EnterpriseConfiguration config) {
        this.config = config;
        this.errorReporter = config.makeErrorReporter();
        this.schemaURIResolver = config.getSchemaURIResolver();
        occurrenceLimits = config.getOccurrenceLimits();
        allowDanglingReferences = config.getBooleanProperty(Feature.ALLOW_UNRESOLVED_SCHEMA_COMPONENTS);
    }

    /**
     * Get the Configuration
     *
     * @return the Saxon configuration
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Get the NamePool
     *
     * @return the name pool
     */

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Set the language version of XSD to be used.
     *
     * @param version the language version: currently either 10 (XSD 1.0) or 11 (XSD 1.1).
     */

    public void setLanguageVersion(int version) {
        xsdlVersion = version;
    }

    /**
     * Get the language version of XSD to be used.
     *
     * @return the language version: currently either 10 (XSD 1.0) or 11 (XSD 1.1).
     */

    public int getLanguageVersion() {
        return xsdlVersion;
    }

    /**
     * Set the PreparedSchema under construction
     *
     * @param schema the prepared schema being built
     */

    public void setPreparedSchema(PreparedSchema schema) {
        this.preparedSchema = schema;
    }

    /**
     * Get the PreparedSchema under construction
     *
     * @return the prepared schema being built
     */

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }

    /**
     * Get the ErrorReporter that collects and reports errors
     *
     * @return the ErrorReporter
     */

    public ErrorReporter getErrorReporter() {
        if (errorReporter == null) {
            errorReporter = config.makeErrorReporter();
        }
        return errorReporter;
    }

    /**
     * Set the ErrorReporter that collects and reports errors
     *
     * @param reporter the ErrorReporter
     */

    public void setErrorReporter(ErrorReporter reporter) {
        this.errorReporter = reporter;
    }

    /**
     * Get the number of errors reported so far
     *
     * @return the number of errors reported
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Set the limits of the range within which occurrence counters will be maintained.
     * For example, if set to 1 and 10, then maxOccurs="8" and maxOccurs="10" will result in a bounded
     * occurrence counter; maxOccurs="11" and maxOccurs="unbounded" will result in an unbounded
     * counter. If set to 1 and 1000, then a bounded counter will be allocated for maxOccurs="500".
     *
     * @param minimum the lower bound for counter allocation. Must not be less than 1. Must be
     *                less than maximum.
     * @param maximum the upper bound for counter allocation. Must exceed minimum.
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get the limits of the range within which occurrence counters will be maintained.
     * For example, if set to 1 and 10, then maxOccurs="8" and maxOccurs="10" will result in a bounded
     * occurrence counter; maxOccurs="11" and maxOccurs="unbounded" will result in an unbounded
     * counter. If set to 1 and 1000, then a bounded counter will be allocated for maxOccurs="500".
     *
     * @return an array of two integers; the lower bound and upper bound for counter allocation.
     */

    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * Mark a document as having started to be read
     *
     * @param systemId URI identifying the document being read (after resolving against an including URI if necessary)
     */

    public void setBeingRead(String systemId) {
        documentsBeingRead.add(systemId);
    }

    /**
     * Ask whether a document is in process of being read
     *
     * @param systemId URI identifying the document being read (after resolving against an including URI if necessary)
     * @return true if the document has started to be read
     */

    public boolean isBeingRead(String systemId) {
        return documentsBeingRead.contains(systemId);
    }

    /**
     * Mark a schema document as having been completely read
     *
     * @param systemId URI identifying the document just read (after resolving against an including URI if necessary)
     * @param schema   the XSD schema document that has been read
     */

    public void markAsRead(String systemId, XSDSchema schema) {
        documentsBeingRead.remove(systemId);
        documentsAlreadyRead.put(systemId + "##" + schema.getTargetNamespace(), schema);
    }

    public boolean isAllowDanglingReferences() {
        return allowDanglingReferences;
    }

    /**
     * Check to see if a document with the same name/location has already been read
     *
     * @param systemId        URI identifying the document (after resolving against an including URI if necessary)
     * @param targetNamespace the target namespace of the schema
     * @return the XSD schema info for this document, if it has already been read
     */

    public XSDSchema getExistingSchemaDocument(String systemId, NamespaceUri targetNamespace) {
        return documentsAlreadyRead.get(systemId + "##" + targetNamespace);
    }

    /**
     * Get the pipeline configuration for the compilation of an XSD schema
     *
     * @return the pipeline configuration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    /**
     * Set the pipeline configuration for the compilation of an XSD schema
     *
     * @param pipelineConfiguration the pipeline configuration to be used
     */

    public void setPipelineConfiguration(PipelineConfiguration pipelineConfiguration) {
        this.pipelineConfiguration = pipelineConfiguration;
    }

    /**
     * Get the schema URI resolver obtained from the configuration.
     *
     * @return the URI resolver to be used for resolving `xs:include` and `xs:import`
     */

    public SchemaURIResolver getSchemaURIResolver() {
        // The resolver is taken from the configuration once, in the constructor, so later changes
        // to the configuration do not affect this compiler.
        return schemaURIResolver;
    }

    /**
     * Make a schema document available for use
     *
     * @param pipe           the pipeline configuration
     * @param baseURI        the base URI of the start node
     * @param schemaLocation the location of the schema document
     * @param expected       the namespace required for the target namespace of the schema
     * @return the target namespace of the schema
     * @throws SchemaException if the schema document cannot be loaded, or if it is invalid
     */

    public NamespaceUri readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, NamespaceUri expected) throws SchemaException {
        // A null source means the location could not be resolved to any document, and this is
        // reported as a failure.
        Source source = SchemaReader.getSource(baseURI, schemaLocation, this, expected);
        if (source == null) {
            throw new SchemaException("No schema could be loaded at location " + schemaLocation);
        }
        SchemaDocument schemadoc = SchemaReader.read(source, this, pipe, null);
        // A compiled (SCM) document is imported directly into the configuration, and the expected
        // namespace is returned because there is no source document to read it from.
        if (schemadoc.isCompiledSchemaDocument()) {
            try {
                getConfiguration().importComponents(schemadoc.getDocument().getRootNode().asActiveSource());
                return expected;
            } catch (XPathException e) {
                throw new SchemaException(e);
            }
        } else {
            return processSchemaDocument(schemadoc, schemaLocation, expected);
        }
    }

    private NamespaceUri processSchemaDocument(SchemaDocument schemadoc, String schemaLocation, NamespaceUri expected) throws SchemaException {
        if (schemadoc.isCompiledSchemaDocument()) {
            // all done
            return expected;
        }

        NamespaceUri targetNamespace = schemadoc.getTargetNamespace();
        // A null expected namespace accepts any target namespace; otherwise the two must match
        // exactly.
        if (expected != null && !expected.equals(targetNamespace)) {
            SchemaException exception = new SchemaException("Schema " +
                                                    (schemaLocation == null ? "" : "at location " + schemaLocation + " ") +
                                                    "has target namespace \"" + targetNamespace +
                                                    "\" but requested namespace was \"" + expected + '"');
            // Error code XTSE0215 is set only for an inline schema, identified here by its null
            // location.
            if (schemaLocation == null) {
                // An inline schema has no location
                exception.setErrorCode("XTSE0215");
            }
            throw exception;
        }

        PreparedSchema ps = schemadoc.getXSDSchema().getSchema();
        // The schema is installed as the one under construction so that validate and the automaton
        // steps act on it; it is cleared again afterwards.
        preparedSchema = ps;

        validate(schemadoc);
        preparedSchema = null;

        // Global parameters are added to ps, the local copy, because preparedSchema was cleared on
        // the line before.
        Collection<GlobalParam> globalParams = schemadoc.getXSDSchema().getGlobalParams();
        for (GlobalParam param : globalParams) {
            ps.addGlobalParam(param);
        }

        return targetNamespace;
    }

    /**
     * Retain the components of the schema that have been read, for subsequent validation and use
     *
     * @param ps the PreparedSchema containing the components
     */

    private void retainSchemaComponents(PreparedSchema ps) throws SchemaException {

        if (preparedSchema == null) {
            preparedSchema = ps;
        } else {
            preparedSchema = PreparedSchema.merge(preparedSchema, ps);
        }
    }

    /**
     * Read and validate a collection of schema documents
     *
     * @param pipe            the pipeline configuration
     * @param baseURI         the base URI of the start node
     * @param schemaLocations the locations of the schema documents. For the schema to validate
     *                        successfully, all the schemas must have the same target namespace.
     * @param expected        the namespace required for the target namespace of the schema
     * @throws SchemaException if no schema could be loaded at any of the supplied locations
     */

    public void readMultipleSchemas(PipelineConfiguration pipe,
                                    String baseURI,
                                    List<String> schemaLocations,
                                    NamespaceUri expected) throws SchemaException {

        // Copies the list into an array because SchemaReader.getSources takes an array; the index
        // i below relies on both having the same order.
        String[] locations = new String[schemaLocations.size()];
        int loc = 0;
        for (String schemaLocation : schemaLocations) {
            locations[loc++] = schemaLocation;
        }

        Source[] sources = SchemaReader.getSources(baseURI, locations, this, expected);
        if (sources.length == 0) {
            return;
        }
        // Stays false if every source failed, so the "No valid schema" error is raised even when
        // all the failures were IOException warnings.
        boolean success = false;

        SchemaException lastException = null;
        PreparedSchema mergedSchema = null;
        for (int i = 0; i < sources.length; i++) {
            try {
                Source source = sources[i];
                if (source == null) {
                    throw new SchemaException("Unable to load schema at " + schemaLocations.get(i));
                }
                SchemaDocument schemadoc = SchemaReader.read(source, this, pipe, null);
                if (schemadoc.isCompiledSchemaDocument()) {
                    throw new SchemaException(
                            "Only source schema documents (not SCM compiled schemas) are accepted here");
                }
                // Success is set before the merge and the namespace check, so a document whose
                // target namespace is wrong still counts as loaded; the namespace error is raised
                // through lastException.
                success = true;
                PreparedSchema ps = schemadoc.getXSDSchema().getSchema();
                if (mergedSchema == null) {
                    mergedSchema = ps;
                } else {
                    // Documents are merged in order, so the merged schema grows one document at a
                    // time as each is read.
                    mergedSchema = PreparedSchema.merge(mergedSchema, ps);
                }

                NamespaceUri targetNamespace = schemadoc.getTargetNamespace();
                if (expected != null && !expected.equals(targetNamespace)) {
                    throw new SchemaException("Schema at " + locations[i] + " has target namespace \"" +
                                                      targetNamespace + "\" but requested namespace was \"" + expected + '"');
                }
            } catch (SchemaException e) {
                // Failures caused by IOException become warnings so that one unreadable location
                // does not abort the others; any other failure is kept, and only the last one is
                // rethrown.
                if (e.getException() instanceof IOException) {
                    // IOExceptions are reported as warnings only
                    XmlProcessingException ee = new XmlProcessingException(e);
                    ee.setWarning(true);
                    pipe.getErrorReporter().report(ee);
                } else {
                    lastException = e;
                }
            }
        }

        if (lastException != null) {
            throw lastException;
        }

        if (!success) {
            throw new SchemaException("No valid schema was found");
        }

        preparedSchema = mergedSchema;
        // The merged schema is validated and the automata are built and checked only once, after
        // all documents have been read, so that references between the documents can be resolved.
        compile();
        makeAllAutomata();
        checkAllAutomata();

        preparedSchema = null;
    }

    /**
     * Process an inline xs:schema element
     *
     * @param root           the root xs:schema element (in the XSD namespace)
     * @param expected       the expected target namespace (null for no expectation)
     * @param errorReporter  the error reporter
     * @return the target namespace of the schema
     * @throws SchemaException if the operation fails
     */

    public NamespaceUri readInlineSchema(NodeInfo root, NamespaceUri expected, ErrorReporter errorReporter) throws SchemaException {
        ErrorReporter listener = errorReporter == null ? getErrorReporter() : errorReporter;
        // The chosen reporter also replaces this compiler's own, so errors raised during
        // compilation go to the same place as errors raised while reading.
        setErrorReporter(listener);
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorReporter(listener);
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);

        SchemaDocument schemadoc = SchemaReader.read(root.asActiveSource(), this, pipe, null);
        return processSchemaDocument(schemadoc, null, expected);
    }

    /**
     * Check the validity of the schema as a whole and report any errors.
     *
     * @throws SchemaException if the schema cannot be compiled successfully
     */

    public void compile() throws SchemaException {
        // Requires preparedSchema to be set; callers install it before calling and clear it
        // afterwards.
        boolean valid = preparedSchema.validate(this);
        if (!valid) {
            throw new SchemaException("The schema is invalid");
        }
    }

    /**
     * Validate the schema components of a schema document
     *
     * @param doc the schema document being validated
     * @return the PreparedSchema object
     * @throws SchemaException if the components of the schema are not sufficiently coherent
     */

    public PreparedSchema validate(SchemaDocument doc) throws SchemaException {
        if (doc.isCompiledSchemaDocument()) {
            throw new SchemaException("Only source schema documents (not SCM compiled schemas) are accepted here");
        } else {
            XSDSchema schemaRoot = doc.getXSDSchema();
            preparedSchema = schemaRoot.getSchema();
            int errors = schemaRoot.getErrorCount();
            // Errors found while reading stop processing before the components are compiled; for
            // example 3 errors give "3 errors were found while processing the schema".
            if (errors > 0) {
                String msg = errors == 1 ? "One error was" : errors + " errors were";
                throw new SchemaException(msg + " found while processing the schema");
            }
            for (GlobalParam param : schemaRoot.getGlobalParams()) {
                preparedSchema.addGlobalParam(param);
            }
            // Order matters: components are compiled before automata are built, and automata must
            // exist before subsumption between them can be checked.
            compile();
            makeAllAutomata();
            checkAllAutomata();
            PreparedSchema ps = preparedSchema;
            // Cleared so that a later call starts with no schema under construction; the result is
            // returned to the caller instead.
            preparedSchema = null;
            return ps;
        }
    }

    /**
     * Report a missing schema component. Each distinct component is reported only once:
     * this method returns false if it has been called before for the same component.
     *
     * @param componentType the kind of schema component that is missing, for example "type"
     * @param componentName the name of the component
     * @return true if no error has previously been reported for this component, false if a previous
     * error has already been reported
     */

    public boolean reportMissingComponent(String componentType, StructuredQName componentName) {
        String key = componentType + ' ' + componentName.getEQName();
        // Set.add returns false for a duplicate key, which gives report-once behaviour; the key
        // combines the kind and the expanded name, so a type and an element with the same name are
        // tracked separately.
        return componentsReportedMissing.add(key);
    }

    /**
     * Output error message
     *
     * @param message error message
     * @param locator location of the error
     */

    public void error(String message, Location locator) {
        // Only errors are counted; warnings leave errorCount unchanged.
        errorCount++;
        getErrorReporter().report(new XmlProcessingIncident(message, "SXXP0006", locator));
    }

    /**
     * Output warning message
     *
     * @param message error message
     * @param errorCode the error code
     * @param locator the location of the error
     */

    public void warning(String message, String errorCode, Location locator) {
        // Locations inside the generated override stylesheet would mean nothing to the user, so a
        // fixed descriptive location without line or column is reported instead.
        if (locator.getSystemId() != null && locator.getSystemId().endsWith("override.xsl")) {
            // Don't report locations within the override stylesheet
            locator = new Loc("schema_document_resulting_from_override_processing", -1, -1);
        }
        XmlProcessingIncident exception =
                new XmlProcessingIncident(message, errorCode, locator).asWarning();
        getErrorReporter().report(exception);
    }

    /**
     * Register an identity constraint awaiting type checking.
     *
     * @param constraint       reference to the identity constraint, as used on an xs:key, xs:keyref,
     *                         or xs:unique
     * @param contextItemType  the item type of the items being validated against this identity
     *                         constraint
     */

    public void addPendingTypeCheck(IdentityConstraintReference constraint, SchemaType contextItemType) {
        if (identityConstraintsAwaitingTypeChecking == null) {
            identityConstraintsAwaitingTypeChecking = new HashMap<>(20);
        }
        identityConstraintsAwaitingTypeChecking.put(constraint, contextItemType);
    }

    /**
     * Do type checking of identity constraints. This method does static type checking of
     * all pending identity constraints (noted using addPendingTypeCheck()).
     *
     * @throws SchemaException if type errors are found in an XPath expression in a selector or field attribute,
     *                         including failure to resolve references to namespace prefixes. The exception will
     *                         be thrown for the first type error encountered and processing will stop.
     */

    public void typeCheckIdentityConstraints() throws SchemaException {
        try {
            if (identityConstraintsAwaitingTypeChecking != null) {
                // The first type error ends the loop and the pending map is not cleared, so the
                // remaining constraints stay queued.
                for (Map.Entry<IdentityConstraintReference, SchemaType> e :
                        identityConstraintsAwaitingTypeChecking.entrySet()) {
                    IdentityConstraint constraint = e.getKey().getTarget();
                    SchemaType contextItemType = e.getValue();
                    constraint.typeCheck(this, contextItemType);
                }
                // Start afresh
                identityConstraintsAwaitingTypeChecking = null;
            }
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Do a chameleon transformation on a schema document, resulting from an
     *  &lt;xsd:include&gt; or &lt;xsd:redefine&gt; of a schema without a target namespace
     *
     * @param input    The included/redefined schema document, before chameleon transformation
     * @param referrer The &lt;xsd:include&gt; or &lt;xsd:redefine&gt; element
     * @return the transformed schema document
     * @throws SchemaException if the transformation fails
     */


    public SchemaDocument doChameleonTransformation(NodeInfo input, SchemaElement referrer) throws SchemaException {
        // The transformer is created lazily on first use and then reused for every include or
        // redefine in this compilation.
        if (chameleonTransformer == null) {
            chameleonTransformer = new SchemaDocumentTransformer(config, "chameleon.xsl");
        }
        HashMap<StructuredQName, Sequence> params = new HashMap<>();
        // This map is filled but never passed on; the transformation receives only paramSet.
        params.put(NamespaceUri.NULL.qName("newTargetNamespace"),
                new AnyURIValue(referrer.getXSDSchema().getTargetNamespace().toUnicodeString()));

        GlobalParameterSet paramSet = new GlobalParameterSet();
        // The chameleon stylesheet receives the including document's target namespace as
        // newTargetNamespace, which it gives to the included no-namespace document.
        paramSet.put(NamespaceUri.NULL.qName("newTargetNamespace"),
                     new AnyURIValue(referrer.getXSDSchema().getTargetNamespace().toUnicodeString()));
        TreeInfo doc = chameleonTransformer.transform(this, pipelineConfiguration, referrer, input, paramSet);

        return new SchemaDocument(doc);
    }

    /**
     * Do override transformation. The purpose of this transformation is to create substitute definitions
     * for any definitions for which an overriding definition exists in the current schema document.
     *
     * @param input    the schema document being overridden
     * @param referrer the xsd:override element
     * @return the transformed schema document
     * @throws SchemaException if the transformation fails
     */

    public SchemaDocument doOverrideTransformation(NodeInfo input, SchemaElement referrer) throws SchemaException {
        if (overrideTransformer == null) {
            overrideTransformer = new SchemaDocumentTransformer(config, "override.xsl");
        }

        GlobalParameterSet params = new GlobalParameterSet();
        // The override element itself is passed as a parameter, so the stylesheet can find the
        // overriding definitions.
        params.put(NamespaceUri.NULL.qName("overrideElement"), referrer);
        TreeInfo doc = overrideTransformer.transform(this, pipelineConfiguration, referrer, input, params);
        return new SchemaDocument(doc);
    }


    /**
     * Schedule creation of a finite state machine to represent a content model.
     *
     * @param type the type whose content model is a finite state machine.
     */

    public void scheduleAutomaton(UserComplexType type) {
        scheduledForAutomaton.add(type);
    }

    /**
     * Schedule a check to be made of whether all instance documents valid against one
     * complex type will also be valid against a second type.
     *
     * @param base   the base type
     * @param sub the derived type
     */
    public void scheduleAutomatonCheck(UserComplexType base, UserComplexType sub) {
        // Pairs are stored as base then sub; checkAllAutomata reads them by those positions.
        scheduledForAutomatonCheck.add(new UserComplexType[]{base, sub});
    }

    /**
     * Make all the automata that have been scheduled
     *
     * @throws SchemaException if an automaton cannot be built
     */

    public void makeAllAutomata() throws SchemaException {
        // Needs to run before checkAllAutomata, which uses the machines built here.
        for (UserComplexType type : scheduledForAutomaton) {
            type.makeAutomaton(this);
        }
    }

    public void checkAllAutomata() throws SchemaException {
        for (UserComplexType[] pair : scheduledForAutomatonCheck) {
            UserComplexType sub = pair[1];
            UserComplexType base = pair[0];
            String subsumeError = FiniteStateMachine.subsumesMachine(base.getFiniteStateMachine(), sub.getFiniteStateMachine(), this);
            if (subsumeError != null) {
                String message;
                // A leading "?" from the subsumption check means the result could not be
                // determined rather than a proven failure; the marker is stripped from the
                // message.
                if (subsumeError.startsWith("?")) {
                    message = "Saxon is unable to determine whether or not the content model of the complex type " +
                            sub.getDescription() + " is a valid restriction of the content model of the type " +
                            base.getDescription() + ". " + subsumeError.substring(1);
                } else {
                    message = "The content model of the complex type " + sub.getDescription() +
                            " is not a valid restriction of the content model of the type " +
                            base.getDescription() + ". " + subsumeError;
                }
                // The error is counted and reported at the derived type's location, and the
                // exception then stops checking at the first failing pair.
                error(message, sub);
                throw new SchemaException(message);
            }

        }
    }


}
