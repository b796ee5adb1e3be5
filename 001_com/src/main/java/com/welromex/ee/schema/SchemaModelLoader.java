/*
 * Reads a compiled schema component model (SCM) document and rebuilds it as a PreparedSchema. The
 * document arrives as push events through a checksum filter. The handler of each element's parent
 * picks a handler for that element, and the handlers sit on a stack so that each end tag reaches
 * the handler that got the start tag. Handlers build components at once, register them in a map
 * keyed by their id attribute, and record each reference to another id as a Fixup or, for state
 * machine edges, a PendingEdge. Only after the whole document has been read does load resolve
 * those records, attach substitution groups and elaborate the components, so a reference may point
 * forward to a component defined later in the file.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.DeterminizedState;
import com.welromex.ee.schema.fsa.Edge;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.sdoc.SelectionParser;
import com.welromex.ee.schema.sdoc.XSDAssert;
import com.welromex.ee.stream.Sweep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CheckSumFilter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.PackageLoaderHE;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class represents and SCM document loader class.
 *
 */
public class SchemaModelLoader extends ProxyReceiver {

    /**
     * Enterprise view of the configuration given to the constructor; handlers reach it through the
     * loader for the name pool, XPath evaluators and the constructors of schema components.
     */
    private final EnterpriseConfiguration config;
    /**
     * The result being built. Handlers add global declarations, named and anonymous types, groups
     * and notations to it as they are read, and load returns this same object.
     */
    private final PreparedSchema schema;
    /**
     * Created afresh at the start of load and used only after parsing, to add state machine
     * transitions, to fix up substitution groups and to elaborate components; it is null until
     * load runs.
     */
    private SchemaCompiler compiler;

    /**
     * Simple-minded mapping of schema components identified "setGeneratedId" in the SCM file. The current
     * design of type hierarchy and type reference ensures that these identifiers all correspond to the same
     * schema component object on repeated access.
     */
    private final HashMap<String, SchemaComponent> components = new HashMap<String, SchemaComponent>(100);

    /**
     * Set of schema components to be elaborated after SCM file has been loaded.
     */
    private final HashSet<SchemaComponent> anonComponents = new HashSet<SchemaComponent>(100);

    /**
     * References by id recorded while parsing, applied in insertion order by load once every
     * component with an id is in the components map.
     */
    private final List<Fixup> fixups = new ArrayList<Fixup>();

    /**
     * One entry per open element of the SCM document: startElement pushes and endElement pops, so
     * the top is always the handler of the innermost open element.
     */
    private final Stack<SCMNodeHandler> handlerStack = new Stack<SCMNodeHandler>();

    /**
     * Name of the element most recently started; only its local part is used, to choose the
     * handler and to pass to it.
     */
    private NodeName elementName;

    /**
     * State machine transitions recorded by state numbers and term id, turned into Edge objects in
     * load after the fixups have run, because the target state or the term component may be
     * declared after the edge that names it.
     */
    private final List<PendingEdge> pendingEdges = new ArrayList<>();

    /**
     * Value of the dmk attribute on the root element, or null when absent; load uses it to decide
     * whether a missing checksum is an error.
     */
    private String dmk = null;

    /**
     * Constructor.
     *
     * @param config        Configuration object with which to do schema compilation.
     */
    public SchemaModelLoader(Configuration config) {
        // The loader is a ProxyReceiver over a Sink, so the events it handles are consumed by the
        // handlers and go no further downstream.
        super(new Sink(config.makePipelineConfiguration()));
        // Copies the configuration's parse options with schema validation mode 4, the same value
        // load applies to its own pipeline configuration.
        ParseOptions options = config.getParseOptions().withSchemaValidationMode(4);
        getPipelineConfiguration().setParseOptions(options);
        // Throws ClassCastException unless the configuration is an EnterpriseConfiguration, which
        // every handler relies on through loader.config.
        this.config = (EnterpriseConfiguration) config;
        // Created once per loader; handlers fill it while parsing and load returns this same
        // instance.
        schema = new PreparedSchema(this.config);
    }

    /**
     * Load a compiled schema component model
     *
     * @param source          The Source of published components
     * @return a PreparedSchema object with the contents of an SCM file
     * @throws XPathException  if the process goes wrong
     */

    public PreparedSchema load(Source source) throws XPathException {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setParseOptions(config.getParseOptions().withSchemaValidationMode(4));
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        // A new compiler for each call; it is kept in the field because the edge step and the two
        // elaboration loops below use it.
        compiler = config.newSchemaCompiler();
        // The filter sits between the parser and this loader, so every event passes through
        // checksum computation before it reaches startElement and the handlers.
        CheckSumFilter filter = new CheckSumFilter(this);
        filter.setCheckExistingChecksum(true);
        // Parses the whole source synchronously; when this returns, every handler has run and the
        // fixups and pendingEdges lists are complete.
        Sender.send(source, filter, null);
        // A wrong checksum is fatal only when the file held a checksum or the root carried a dmk
        // attribute. With no checksum and no dmk, loading continues; with no checksum but dmk set,
        // it throws.
        if (!filter.isChecksumCorrect()) {
            if (filter.isChecksumFound() || dmk != null)
                throw new XPathException("Invalid checksum in compiled schema file");
        }

        try {
            // Fixups run first, so type, target and wildcard references are all filled in before
            // edges are built and before any component is elaborated.
            for (Fixup fixup : fixups) {
                fixup.apply(this);
            }

            for (PendingEdge pe : pendingEdges) {
                // States are looked up by the numbers recorded while parsing; the casts expect
                // DeterminizedState objects, which is what the state handler creates.
                DeterminizedState start = (DeterminizedState) pe.machine.getState(pe.fromState);
                DeterminizedState end = (DeterminizedState) pe.machine.getState(pe.toState);

                // The pseudo term "##afterMax" is written by the state handler for an afterMax
                // attribute; it becomes the state's max transition rather than an ordinary edge.
                if (pe.termId.equals("##afterMax")) {
                    Term term =  Edge.MaxOccursTerm.getInstance();
                    Edge edge = new Edge();
                    edge.setTerm(term);
                    edge.setTargetState(end);
                    start.setMaxTransition(edge);
                } else {

                    // Any other termId is a component id; an id that was never registered gives
                    // null and the load fails with a SchemaException, converted to XPathException
                    // below.
                    Term term = (Term) components.get(pe.termId);
                    if (term == null) {
                        throw new SchemaException("Unresolved reference to term " + pe.termId);
                    }

                    Edge edge = new Edge();
                    edge.setTargetState(end);
                    edge.setTerm(term);
                    // Element declaration terms become specific transitions and every other term
                    // becomes a wildcard transition; note that the two add methods take the
                    // compiler in different argument positions.
                    if (term instanceof ElementDecl) {
                        start.addSpecificTransition(edge, compiler);
                    } else {
                        start.addWildcardTransition(compiler, edge);
                    }
                }
            }

            // The compiler is given the schema before substitution groups are fixed up and
            // components elaborated.
            compiler.setPreparedSchema(schema);

            // Substitution groups are fixed up for global element declarations only, and this loop
            // finishes before either elaboration loop starts.
            for (SchemaComponent component : components.values()) {
                if (component instanceof ElementDecl &&
                        ((ElementDecl) component).isGlobal()) {
                    ((ElementDecl) component).fixupSubstitutionGroup(compiler);
                }
            }

            // Elaborates every registered user component; the order across components follows
            // HashMap iteration and is not defined.
            for (SchemaComponent component : components.values()) {
                if (component instanceof UserSchemaComponent) {
                    ((UserSchemaComponent) component).elaborate(compiler);
                }
            }

            // Model groups built for sequence, choice and all have no id and so are absent from
            // the components map; they are elaborated here, last.
            for (SchemaComponent component : anonComponents) {
                if (component instanceof UserSchemaComponent) {
                    ((UserSchemaComponent) component).elaborate(compiler);
                }
            }

        } catch (SchemaException err) {
            // Schema errors from the edge and elaboration steps reach the caller as
            // XPathException.
            throw new XPathException(err);
        }
        return schema;
    }



    /**
     * Report the start of an element.
     *
     * @param elemName   the name of the element.
     * @param typeCode   the type annotation of the element.
     * @param attributes The attributes of this element
     * @param namespaces The in-scope namespaces of this element: generally this is all the in-scope
     *                   namespaces, without relying on inheriting namespaces from parent elements. However, in the
     *                   case of the top-level element in a document stream, implementations may choose not to report
     *                   in-scope namespaces that have been declared on ancestor elements outside the document element.
     * @param location        an object providing information about the module, line, and column where the node originated
     * @param properties  bit-significant properties, adding additional information about the node
     *
     */

    public void startElement(NodeName elemName, SchemaType typeCode, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
        // The handlers receive only the local part of this name, so the namespace of an SCM
        // element plays no part in dispatch.
        elementName = elemName;
        SCMNodeHandler handler;
        // The outermost element always gets a SchemaHandler, whatever its name.
        if (handlerStack.isEmpty()) {
            handler = new SchemaHandler();
        } else {
            // Otherwise the parent's handler picks the child handler. The parent has already
            // processed its own start tag, so fields such as the current declaration are set when
            // the child handler is built.
            handler = handlerStack.peek().handleChildElement(elementName.getLocalPart());
            // A null handler means the parent does not accept this child name; loading stops with
            // an error naming the element and the parent handler class.
            if (handler == null) {
                throw new XPathException("No handler defined for element " + elementName.getLocalPart() + " in " + handlerStack.peek().getClass().getName());
            }
        }
        // The loader is attached before processElementStart runs; AttributeGroupHandler uses this
        // hook to create its group.
        handler.setSchemaModelLoader(this);
        // Pushed before the start tag is processed, so the handler is on the stack even when
        // processElementStart throws.
        handlerStack.push(handler);
        try {
            // A SchemaException from a handler is rethrown as XPathException, the only checked
            // exception this method declares.
            handler.processElementStart(elementName.getLocalPart(), attributes, namespaces);
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Handle a character content item (which may need to be split into several chunks
     * to satisfy the API requirement that the entire content of a text node is passed in a
     * single call)
     *
     * @param chars      the characters
     * @param locationId object representing the the location of the text node in the source document
     * @param properties bit-significant properties of the text node. The following bits are
     *                   defined: {@link ReceiverOption#WHOLE_TEXT_NODE},  {@link ReceiverOption#USE_NULL}
     */
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        // Whitespace between elements is ignored; any other text fails the load, since the SCM
        // format carries all its data in attributes.
        if (!Whitespace.isAllWhite(chars)) {
            throw new XPathException("Character content not allowed in SCM document");
        }
    }

    /**
     * Report the end of an element (the corresponding startElement event has been reported previously)
     */

    public void endElement() throws XPathException {
        // Pops the handler pushed by the matching startElement; of all the handlers, only
        // ValueConstraintHandler does work at this point.
        SCMNodeHandler handler = handlerStack.pop();
        handler.processElementEnd();
    }

    // A class that represents a handler for a particular kind of SCM element

    private static abstract class SCMNodeHandler {
        /**
         * Set by setSchemaModelLoader just before processElementStart; a handler built by
         * handleChildElement has no loader until startElement attaches it, though its constructor
         * may use objects the parent already holds.
         */
        protected SchemaModelLoader loader;

        public SCMNodeHandler() {
        }

        public void setSchemaModelLoader(SchemaModelLoader loader) {
            this.loader = loader;
        }

        /**
         * Called once per handler with the element's local name, its attributes and its in-scope
         * namespaces.
         */
        public abstract void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException;

        /**
         * Returns the handler for a child element, or null to reject that child.
         */
        public abstract SCMNodeHandler handleChildElement(String localName);

        /**
         * Called when the element closes, after all of its children have been processed.
         */
        public abstract void processElementEnd();
    }

    /**
     * Handler for the root element: checks its header attributes and maps each top-level component
     * element to a fresh handler.
     */
    private static class SchemaHandler extends SCMNodeHandler {
        public SchemaHandler() {
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {

            // A file that needs a later XSD version than the configured one is rejected. The
            // strings are compared, so "1.1" against a configured "1.0" compares greater and
            // throws; an absent attribute skips the check.
            String xsdVersion = attributes.getValue(NamespaceUri.NULL, "xsdVersion");
            if (xsdVersion != null && xsdVersion.compareTo(loader.config.getConfigurationProperty(Feature.XSD_VERSION)) > 0) {
                throw new SchemaException(
                        "Imported schema component model requires XSD version " + xsdVersion);
            }
            // Stored on the loader even when null, so load can see whether the root carried it.
            // When present, it is passed to registerLocalLicense and the returned id is kept on
            // the schema; assertions later copy that id into their static context.
            loader.dmk = attributes.getValue(NamespaceUri.NULL, "dmk");
            if (loader.dmk != null) {
                loader.schema.setLocalLicenseId(loader.config.registerLocalLicense(loader.dmk));
            }
        }

        public SCMNodeHandler handleChildElement(String localName) {
            // The three identity constraint names share one handler, which tells them apart by
            // local name.
            switch (localName) {

                case "element": return new ElementHandler();
                case "attribute": return new AttributeHandler();
                case "complexType": return new ComplexTypeHandler();
                case "simpleType": return new SimpleTypeHandler();
                case "attributeGroup": return new AttributeGroupHandler();
                case "modelGroupDefinition": return new ModelGroupDefinitionHandler();
                case "notation": return new NotationHandler();
                case "wildcard": return new WildcardHandler();
                case "unique": return new IdentityConstraintHandler();
                case "key": return new IdentityConstraintHandler();
                case "keyref": return new IdentityConstraintHandler();

                // A null result makes startElement reject the element with an error.
                default:
                    return null;
            }
        }

        public void processElementEnd() {
        }
    }

    /**
     * Builds an ElementDecl from the attributes of an element entry; its children add constraints,
     * affiliations, alternatives and value constraints to that declaration.
     */
    private static class ElementHandler extends SCMNodeHandler {
        private ElementDecl elementDecl;

        public SCMNodeHandler handleChildElement(String localName) {
            // Each child handler receives the declaration built in processElementStart, which has
            // already run by the time a child arrives.
            switch (localName) {
                case "identityConstraint": return new IdentityConstraintReferenceHandler(elementDecl);
                case "substitutionGroupAffiliation": return new SubstitutionGroupAffiliationHandler(elementDecl);
                case "alternativeType": return new AlternativeTypeHandler(elementDecl);
                // fixed and default share one handler, which keeps the local name to choose the
                // variety of the constraint.
                case "fixed":
                case "default":
                    return new ValueConstraintHandler(elementDecl, localName);

                default:
                    return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {
            EnterpriseConfiguration config = loader.config;
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            // Flags go through toBoolean, so an absent attribute means false.
            boolean isGlobal = toBoolean(attributes.getValue(NamespaceUri.NULL, "global"));
            boolean isNillable = toBoolean(attributes.getValue(NamespaceUri.NULL, "nillable"));
            boolean isAbstract = toBoolean(attributes.getValue(NamespaceUri.NULL, "abstract"));
            String type = attributes.getValue(NamespaceUri.NULL, "type");
            String finalAtt = attributes.getValue(NamespaceUri.NULL, "final");
            String defaultValue = attributes.getValue(NamespaceUri.NULL, "default");
            // final and block use the same parser and allowed mask; an absent attribute gives 0,
            // and an unknown or disallowed keyword throws SchemaException.
            int finalSet = parseFinalOrBlock("final", finalAtt, 19);
            String blockAtt = attributes.getValue(NamespaceUri.NULL, "block");
            int blockSet = parseFinalOrBlock("block", blockAtt, 19);

            elementDecl = new ElementDecl(config, isGlobal, null);
            elementDecl.setGeneratedId(id);
            // Registered by id at once so that later fixups and edges can find it; a repeated id
            // replaces the earlier entry.
            loader.components.put(id, elementDecl);

            elementDecl.setElementName(new StructuredQName("", NamespaceUri.of(namespace), name));
            elementDecl.setAbstract(isAbstract);
            elementDecl.setNillable(isNillable);
            elementDecl.setBlock(blockSet);
            elementDecl.setFinalProhibitions(finalSet);

            // A default attribute gives a DEFAULT constraint holding only the lexical form; a
            // fixed or default child element later sets another constraint, with typed values,
            // through the same setter.
            if (defaultValue != null) {
                ValueConstraint vc = new ValueConstraint(
                        ValueConstraint.Variety.DEFAULT,
                        StringView.tidy(defaultValue));
                elementDecl.setValueConstraint(vc);
            }
            if (type != null) {
                // A leading '#' names a built-in type by local name in the XML Schema namespace
                // and is resolved now through the name pool; "#string", for example, looks up
                // string. Any other value is the id of a type in this file, resolved later by a
                // fixup because that type may not have been read yet.
                if (type.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, type.substring(1));
                    elementDecl.setTypeReference(new TypeReference(fp, config, null));
                } else {
                    loader.fixups.add(new Fixup(elementDecl, type, FIXUP_ELEMENT_TYPE));
                }
            }

            // Only global declarations are added to the schema; local ones stay in the components
            // map, where element particle fixups find them.
            if (isGlobal) {
                loader.schema.addElementDecl(elementDecl);
            }

        }

        public void processElementEnd() {

        }
    }

    /**
     * Records the head named by the ref id; after parsing, the fixup adds the head's component
     * name to the declaration. An absent ref adds nothing.
     */
    private static class SubstitutionGroupAffiliationHandler extends SCMNodeHandler {

        private final ElementDecl elementDecl;

        public SubstitutionGroupAffiliationHandler(ElementDecl decl) {
            elementDecl = decl;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String head = attributes.getValue(NamespaceUri.NULL, "ref");
            if (head != null) {
                loader.fixups.add(new Fixup(elementDecl, head, FIXUP_ELEMENT_SUBSTITUTION_GROUP));
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Builds a TypeAlternative, whose XPath test is compiled at load time, and appends it to the
     * element declaration.
     */
    private static class AlternativeTypeHandler extends SCMNodeHandler {

        private final ElementDecl elementDecl;

        public AlternativeTypeHandler(ElementDecl decl) {
            elementDecl = decl;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {
            EnterpriseConfiguration config = loader.config;

            String xpathText = attributes.getValue(NamespaceUri.NULL, "test");
            String xmlBase = attributes.getValue(NamespaceUri.XML, "base");
            String defaultNamespace = attributes.getValue(NamespaceUri.NULL, "defaultNamespace");
            String type = attributes.getValue(NamespaceUri.NULL, "type");

            // Each alternative gets its own evaluator, so its namespace bindings, default element
            // namespace and base URI do not affect other alternatives.
            XPathEvaluator evaluator = new XPathEvaluator(config);
            IndependentContext env = (IndependentContext) evaluator.getStaticContext();

            String nsContext = attributes.getValue(NamespaceUri.NULL, "nsContext");
            // nsContext carries the namespace bindings for the test in exported form; they are
            // rebuilt into a NamespaceMap, used for compiling and stored on the alternative too.
            NamespaceMap nsMap = PackageLoaderHE.fromExportedNamespaces(nsContext);
            env.setNamespaceResolver(nsMap);
            env.setDefaultElementNamespace(NamespaceUri.of(defaultNamespace));

            env.setBaseURI(xmlBase);
            XPathExpression condition;
            try {
                // A malformed test expression fails the load as a SchemaException.
                condition = evaluator.createExpression(xpathText);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }

            TypeAlternative alt = new TypeAlternative(loader.config, condition, xpathText);

            alt.setBaseURI(xmlBase);
            alt.setDefaultElementNamespace(NamespaceUri.of(defaultNamespace));
            alt.setNamespaceContext(nsMap);
            // An empty parameter map is supplied.
            alt.setParameters(new HashMap<>());

            // Uses the same '#' rule as element types: a built-in type is resolved now, a user
            // type by fixup.
            if (type.startsWith("#")) {
                int fp = config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, type.substring(1));
                alt.setTypeReference(new TypeReference(fp, loader.config, null));
            } else {
                loader.fixups.add(new Fixup(alt, type, FIXUP_ALTERNATIVE_TYPE));
            }

            // Alternatives are appended to the declaration in document order.
            elementDecl.addTypeAlternative(alt);
        }

        public void processElementEnd() {

        }
    }

    /**
     * Adds an empty reference to the element at once, so the element's constraints keep document
     * order; the fixup later points it at the constraint with the ref id.
     */
    private static class IdentityConstraintReferenceHandler extends SCMNodeHandler {

        private final ElementDecl container;

        public IdentityConstraintReferenceHandler(ElementDecl container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String ref = attributes.getValue(NamespaceUri.NULL, "ref");
            IdentityConstraintReference constraintRef = new IdentityConstraintReference();
            container.addIdentityConstraint(constraintRef);
            loader.fixups.add(new Fixup(constraintRef, ref, FIXUP_IDENTITY_CONSTRAINT_REF));
        }

        public void processElementEnd() {

        }
    }

    /**
     * Builds a unique, key or keyref constraint, registers it by id and passes it to the handlers
     * for its selector and fields.
     */
    private static class IdentityConstraintHandler extends SCMNodeHandler {
        private IdentityConstraint identityConstraint;

        public IdentityConstraintHandler() {
        }

        public SCMNodeHandler handleChildElement(String localName) {
            switch (localName) {
                // selector and field share a handler, which checks the local name to decide which
                // one it builds.
                case "selector":
                    return new SelectorHandler(identityConstraint);
                case "field":
                    return new SelectorHandler(identityConstraint);
                default:
                    return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            String key = attributes.getValue(NamespaceUri.NULL, "key");

            StructuredQName nameCode = new StructuredQName("", NamespaceUri.of(namespace), name);

            IdentityConstraint ic;
            // Each kind is registered by id; a keyref also records a fixup that resolves its key
            // attribute to the constraint with that id.
            switch (localName) {
                case "unique":
                    ic = new Unique();
                    loader.components.put(id, ic);
                    break;
                case "key":
                    ic = new Key();
                    loader.components.put(id, ic);
                    break;
                case "keyref":
                    ic = new KeyRef();
                    loader.components.put(id, ic);
                    loader.fixups.add(new Fixup(ic, key, FIXUP_KEYREF_KEY));
                    break;
                default:
                    // The root handler maps only the three names above to this handler.
                    throw new AssertionError("unknown IdentityConstraint " + localName);
            }
            ic.setConfiguration(loader.config);
            ic.setConstraintName(nameCode);
            // Kept so that the selector and field handlers built for the children can attach to
            // it.
            identityConstraint = ic;
        }

        public void processElementEnd() {

        }
    }

    /**
     * Parses a selector or field path into a Pattern and attaches it to the identity constraint
     * given by the parent.
     */
    private static class SelectorHandler extends SCMNodeHandler {
        private final IdentityConstraint identityConstraint;

        public SelectorHandler(IdentityConstraint identityConstraint) {
            this.identityConstraint = identityConstraint;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {
            String xpath = attributes.getValue(NamespaceUri.NULL, "xpath");
            // The local name decides whether the parsed pattern becomes a field or the selector;
            // it is also passed to the parser.
            boolean isField = localName.equals("field");
            String defaultNamespace = attributes.getValue(NamespaceUri.NULL, "defaultNamespace");

            NamespaceUri defaultNamespaceUri = NamespaceUri.of(defaultNamespace);
            // A fresh static context for each path, holding the exported namespace bindings, the
            // default element namespace and a language level, before the path is parsed.
            IndependentContext env = new IndependentContext(loader.config);
            String nsContext = attributes.getValue(NamespaceUri.NULL, "nsContext");
            NamespaceMap nsMap = PackageLoaderHE.fromExportedNamespaces(nsContext);
            env.setNamespaceResolver(nsMap);
            env.setDefaultElementNamespace(defaultNamespaceUri);
            env.setXPathLanguageLevel(20);

            Pattern selector;
            try {
                // A parse error is wrapped as SchemaException and fails the load.
                selector = new SelectionParser(env).parseSelector(xpath, env, isField);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }

            if (isField) {
                IdentityField idf = new IdentityField(xpath);
                idf.setSelection(selector);
                // The field and selector store the SCM element's in-scope namespaces, whereas
                // parsing used the bindings read from nsContext.
                idf.setNamespaceContext(namespaces);
                idf.setXPathDefaultNamespace(defaultNamespaceUri);
                identityConstraint.addField(idf);
            } else {
                IdentitySelector ids = new IdentitySelector(xpath);
                ids.setSelection(selector);
                ids.setNamespaceContext(namespaces);
                ids.setXPathDefaultNamespace(defaultNamespaceUri);
                // There is one selector per constraint, set directly, while fields accumulate
                // through addField.
                identityConstraint.setSelector(ids);
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Builds an AttributeDecl from an attribute entry; only fixed or default children are
     * accepted.
     */
    private static class AttributeHandler extends SCMNodeHandler {
        private AttributeDecl attributeDecl;

        public AttributeHandler() {
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("fixed") ||
                    localName.equals("default")) {
                return new ValueConstraintHandler(attributeDecl, localName);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            NamespaceUri namespace = NamespaceUri.of(attributes.getValue(NamespaceUri.NULL, "targetNamespace"));

            // An absent name leaves the QName null, yet the fingerprint below is still allocated
            // from the namespace and the raw name.
            StructuredQName attributeName = null;
            if (name != null) {
                attributeName = new StructuredQName("", namespace, name);
            }

            boolean isGlobal = toBoolean(attributes.getValue(NamespaceUri.NULL, "global"));
            boolean isInheritable = toBoolean(attributes.getValue(NamespaceUri.NULL, "inheritable"));
            String type = attributes.getValue(NamespaceUri.NULL, "type");
            String defaultValue = attributes.getValue(NamespaceUri.NULL, "default");

            attributeDecl = new AttributeDecl(loader.config, isGlobal);
            // Registered by id before its fields are set, so that later fixups can find it.
            loader.components.put(id, attributeDecl);
            attributeDecl.setAttributeName(
                    attributeName,
                    loader.config.getNamePool().allocateFingerprint(namespace, name));
            attributeDecl.setInheritable(isInheritable);

            if (defaultValue != null) {
                ValueConstraint vc = new ValueConstraint(
                        ValueConstraint.Variety.DEFAULT,
                        StringView.tidy(defaultValue));
                attributeDecl.setValueConstraint(vc);
            }

            // Uses the same '#' rule: a built-in type is resolved now, any other id by fixup.
            if (type != null) {
                if (type.startsWith("#")) {
                    int fp = loader.config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, type.substring(1));
                    attributeDecl.setTypeReference(new TypeReference(fp, loader.config, null));
                } else {
                    loader.fixups.add(new Fixup(attributeDecl, type, FIXUP_ATTRIBUTE_TYPE));
                }
            }

            // Global declarations go into the schema; local ones are reached by attribute use
            // fixups through the components map.
            if (isGlobal) {
                loader.schema.addAttributeDecl(attributeDecl);
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Builds a UserComplexType from a complexType entry, then takes open content, attribute uses
     * and wildcards, a particle, a state machine and assertions as children.
     */
    private static class ComplexTypeHandler extends SCMNodeHandler {
        UserComplexType complexType;

        public ComplexTypeHandler() {
        }

        public SCMNodeHandler handleChildElement(String localName) {
            // Each child kind receives the type being built; the four particle names share one
            // handler, which creates the particle kind from the local name.
            switch (localName) {

                case "openContent":
                    return new OpenContentHandler(complexType);
                case "attributeUse":
                    return new AttributeUseHandler(complexType);
                case "attributeWildcard":
                    return new AttributeWildcardHandler(complexType);
                case "modelGroup":
                case "elementParticle":
                case "elementWildcard":
                case "modelGroupParticle":
                    return new ParticleHandler(complexType);
                case "finiteStateMachine":
                    return new FiniteStateMachineHandler(complexType);
                case "assertion":
                    return new AssertionHandler(complexType);

                default:
                    return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {
            EnterpriseConfiguration config = loader.config;
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            NamespaceUri namespaceUri = NamespaceUri.of(namespace);
            int fp;

            // An unnamed type gets a name in the anonymous namespace whose local part is its id,
            // so each anonymous type has its own fingerprint; id "t7", for example, becomes local
            // name "t7".
            if (name == null) {
                fp = loader.config.getNamePool().allocateFingerprint(NamespaceUri.ANONYMOUS, id);
                name = id;
                namespaceUri = NamespaceUri.ANONYMOUS;
            } else {
                fp = loader.config.getNamePool().allocateFingerprint(namespaceUri, name);
            }

            String base = attributes.getValue(NamespaceUri.NULL, "base");
            String variety = attributes.getValue(NamespaceUri.NULL, "variety");
            boolean isAbstract = toBoolean(attributes.getValue(NamespaceUri.NULL, "abstract"));
            String derivation = attributes.getValue(NamespaceUri.NULL, "derivationMethod");
            String simpleType = attributes.getValue(NamespaceUri.NULL, "simpleType");

            complexType = new UserComplexType(config, null);
            // Starts with an empty combined attribute group before any attributeUse or
            // attributeWildcard children are added.
            complexType.setEmptyCombinedAttributeGroup();
            loader.components.put(id, complexType);

            complexType.setTypeName(new StructuredQName("", namespaceUri, name), fp);
            if (base != null) {
                // A '#'-prefixed base is a built-in type resolved now; anything else is the id of
                // a type resolved by fixup.
                if (base.startsWith("#")) {
                    int basefp = config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, base.substring(1));
                    complexType.setBaseTypeReference(new TypeReference(basefp, config, null));
                } else {
                    loader.fixups.add(new Fixup(complexType, base, FIXUP_COMPLEX_TYPE_BASE_TYPE));
                }
            }

            // An unrecognised variety falls through the switch and leaves ELEMENT_ONLY.
            ComplexVariety varietyCode = ComplexVariety.ELEMENT_ONLY;
            switch (variety) {
                case "mixed":
                    varietyCode = ComplexVariety.MIXED;
                    break;
                case "empty":
                    varietyCode = ComplexVariety.EMPTY;
                    break;
                case "element-only":
                    varietyCode = ComplexVariety.ELEMENT_ONLY;
                    break;
                case "simple":
                    varietyCode = ComplexVariety.SIMPLE;
                    break;
                default:
                    break;
            }
            complexType.setVariety(varietyCode);
            complexType.setAbstract(isAbstract);
            complexType.setDerivationMethodName(derivation);

            // Names the content type used for simple content, resolved by the same '#' rule.
            if (simpleType != null) {
                if (simpleType.startsWith("#")) {
                    int typefp = config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, simpleType.substring(1));
                    complexType.setSimpleContentTypeReference(new TypeReference(typefp, config, null));
                } else {
                    loader.fixups.add(new Fixup(complexType, simpleType, FIXUP_COMPLEX_TYPE_SIMPLE_TYPE));
                }
            }

            if (name == null) {
                loader.schema.addAnonymousType(complexType);
            } else {
                loader.schema.addType(complexType);
            }

            String blockAtt = attributes.getValue(NamespaceUri.NULL, "block");
            // Complex types use a different allowed mask for block and final than element
            // declarations do.
            int blockSet = parseFinalOrBlock("block", blockAtt, 3);
            complexType.setBlock(blockSet);

            String finalAtt = attributes.getValue(NamespaceUri.NULL, "final");
            int finalSet = parseFinalOrBlock("final", finalAtt, 3);
            complexType.setFinalProhibitions(finalSet);

        }

        public void processElementEnd() {

        }
    }

    /**
     * Builds an atomic, list or union UserSimpleType and takes its facets, asserts and preprocess
     * entries as children.
     */
    private static class SimpleTypeHandler extends SCMNodeHandler {
        private UserSimpleType simpleType;

        public SimpleTypeHandler() {
        }

        public SCMNodeHandler handleChildElement(String localName) {
            // The accepted facet names depend on the configured XSD version; assert elements also
            // go to FacetHandler, and preprocess gets its own handler.
            if (Facet.isFacetName(localName, loader.config.getXsdVersion())
                    || localName.equals("assert")) {
                return new FacetHandler(simpleType);
            } else if (localName.equals("preprocess")) {
                return new PreprocessHandler(simpleType);
            }
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {
            EnterpriseConfiguration config = loader.config;
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            NamespaceUri namespaceUri = NamespaceUri.of(namespace);
            int fingerprint;

            if (name == null) {
                fingerprint = config.getNamePool().allocateFingerprint(NamespaceUri.ANONYMOUS, id);
                name = id;
                namespaceUri = NamespaceUri.ANONYMOUS;
            } else {
                fingerprint = loader.config.getNamePool().allocateFingerprint(namespaceUri, name);
            }

            String base = attributes.getValue(NamespaceUri.NULL, "base");
            String variety = attributes.getValue(NamespaceUri.NULL, "variety");
            String itemType = attributes.getValue(NamespaceUri.NULL, "itemType");
            String memberTypes = attributes.getValue(NamespaceUri.NULL, "memberTypes");

            // The variety picks the concrete class; any other value, including an absent
            // attribute, fails the load.
            if ("atomic".equals(variety)) {
                simpleType = new UserAtomicType(config);
            } else if ("list".equals(variety)) {
                simpleType = new UserListType(config);
            } else if ("union".equals(variety)) {
                simpleType = new UserUnionType(config);
            } else {
                throw new SchemaException("Unknown simple type variety: " + variety);
            }
            loader.components.put(id, simpleType);
            simpleType.setTypeName(new StructuredQName("", namespaceUri, name), fingerprint);

            // A '#'-prefixed base type is resolved now, any other base by fixup.
            if (base != null) {
                if (base.startsWith("#")) {
                    int fp = loader.config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, base.substring(1));
                    simpleType.setBaseTypeReference(new TypeReference(fp, loader.config, null));
                } else {
                    loader.fixups.add(new Fixup(simpleType, base, FIXUP_SIMPLE_TYPE_BASE_TYPE));
                }
            }

            // The cast to UserListType holds only when the variety was list.
            if (itemType != null) {
                if (itemType.startsWith("#")) {
                    int fp = loader.config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, itemType.substring(1));
                    ((UserListType) simpleType).setItemTypeReference(new TypeReference(fp, loader.config, null));
                } else {
                    loader.fixups.add(new Fixup(simpleType, itemType, FIXUP_SIMPLE_TYPE_ITEM_TYPE));
                }
            }

            if (memberTypes != null) {
                // memberTypes is split on whitespace and each token is resolved on its own, so
                // built-in and user members may be mixed; "#string u12", for example, adds string
                // now and records a fixup for u12.
                StringTokenizer st = new StringTokenizer(memberTypes, " \t\n\r");
                while (st.hasMoreTokens()) {
                    String memberType = st.nextToken();
                    if (memberType.startsWith("#")) {
                        int fp = loader.config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, memberType.substring(1));
                        ((UserUnionType) simpleType).addMemberTypeReference(new TypeReference(fp, loader.config, null));
                    } else {
                        loader.fixups.add(new Fixup(simpleType, memberType, FIXUP_SIMPLE_TYPE_MEMBER_TYPE));
                    }
                }
            }

            if (name == null) {
                loader.schema.addAnonymousType(simpleType);
            } else {
                loader.schema.addType(simpleType);
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Builds an AttributeGroupDecl; its children add attribute uses and an attribute wildcard to
     * the group.
     */
    private static class AttributeGroupHandler extends SCMNodeHandler {
        private AttributeGroupDecl group;

        public AttributeGroupHandler() {
        }

        /**
         * The group is created when the loader is attached, before processElementStart, so it
         * already exists when it is registered and filled.
         */
        public void setSchemaModelLoader(SchemaModelLoader loader) {
            super.setSchemaModelLoader(loader);
            group = new AttributeGroupDecl(loader.config);
        }

        public SCMNodeHandler handleChildElement(String localName) {
            switch (localName) {
                case "attributeUse": return new AttributeUseHandler(group);
                case "attributeWildcard": return new AttributeWildcardHandler(group);
                default:
                    return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            StructuredQName nameCode = null;
            if (name != null) {
                nameCode = new StructuredQName("", NamespaceUri.of(namespace), name);
            }

            // Registered by id and added to the schema, named or not.
            loader.components.put(id, group);
            group.setAttributeGroupName(nameCode);
            loader.schema.addAttributeGroup(group);
        }

        public void processElementEnd() {

        }
    }

    /**
     * Builds a Notation from its name and its system and public identifiers, registers it by id
     * and adds it to the schema.
     */
    private static class NotationHandler extends SCMNodeHandler {

        public NotationHandler() {
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            Notation notation = new Notation(loader.config, null);
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            StructuredQName nameCode;
            // An unnamed notation gets the prefix anon, the anonymous namespace and its id as
            // local name.
            if (name == null) {
                nameCode = new StructuredQName("anon", NamespaceUri.ANONYMOUS, id);
            } else {
                nameCode = new StructuredQName("", NamespaceUri.of(namespace), name);
            }
            notation.setNotationName(nameCode);

            // systemId and publicId are stored as given, null when absent.
            String systemId = attributes.getValue(NamespaceUri.NULL, "systemId");
            notation.setNotationSystemId(systemId);

            String publicId = attributes.getValue(NamespaceUri.NULL, "publicId");
            notation.setNotationPublicId(publicId);

            loader.components.put(id, notation);

            loader.schema.addNotation(notation);
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handles a named model group definition, reusing the particle dispatch of ModelGroupHandler.
     */
    private static class ModelGroupDefinitionHandler extends ModelGroupHandler {

        public ModelGroupDefinitionHandler() {
        }

        /**
         * Replaces the inherited start, which would build a sequence, choice or all. Here the
         * definition itself becomes the group that child particles are added to through the
         * inherited handleChildElement, and it is registered by id rather than in anonComponents.
         */
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            NamespaceUri namespaceUri = NamespaceUri.of(namespace);

            StructuredQName modelGroupName = new StructuredQName("", namespaceUri, name);

            ModelGroupDefinition mgd = new ModelGroupDefinition(loader.config, null);
            mgd.setModelGroupName(modelGroupName);
            loader.components.put(id, mgd);
            loader.schema.addGroup(mgd);
            group = mgd;
        }

        public void processElementEnd() {

        }
    }

    /**
     * Builds an AttributeUse in a complex type or attribute group; the attribute declaration it
     * uses is attached later by fixup.
     */
    private static class AttributeUseHandler extends SCMNodeHandler {
        private final SchemaComponent container;  // complexType or attribute group
        private AttributeUse attributeUse;

        public AttributeUseHandler(SchemaComponent container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("fixed") || localName.equals("default")) {
                return new ValueConstraintHandler(attributeUse, localName);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            boolean required = toBoolean(attributes.getValue(NamespaceUri.NULL, "required"));
            boolean isInheritable = toBoolean(attributes.getValue(NamespaceUri.NULL, "inheritable"));
            String ref = attributes.getValue(NamespaceUri.NULL, "ref");
            String defaultValue = attributes.getValue(NamespaceUri.NULL, "default");

            attributeUse = new AttributeUse(loader.config);
            // The inheritable flag is passed as 1 or 0.
            attributeUse.setInheritable(isInheritable ? 1 : 0);
            // Any container that is not a UserComplexType is treated as an AttributeGroupDecl; the
            // use is attached before its fields are set.
            if (container instanceof UserComplexType) {
                ((UserComplexType) container).addNonInheritedAttributeUse(attributeUse);
            } else {
                ((AttributeGroupDecl) container).addAttributeUse(attributeUse);
            }
            // Without required set to "true" or "1", the use is optional.
            attributeUse.setUse(required ? Optionality.REQUIRED : Optionality.OPTIONAL);

            if (defaultValue != null) {
                ValueConstraint vc = new ValueConstraint(
                        ValueConstraint.Variety.DEFAULT,
                        StringView.tidy(defaultValue));
                attributeUse.setValueConstraint(vc);
            }

            // The fixup sets both the target declaration and its component name on the use.
            loader.fixups.add(new Fixup(attributeUse, ref, FIXUP_ATTRIBUTE_USE_DECLARATION));

        }

        public void processElementEnd() {

        }
    }

    /**
     * Turns a facet entry into a Facet on the simple type; an assert entry adds nothing itself and
     * passes the type to its assertion child.
     */
    private static class FacetHandler extends SCMNodeHandler {

        private final UserSimpleType simpleType;

        public FacetHandler(UserSimpleType simpleType) {
            this.simpleType = simpleType;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("assertion")) {
                return new AssertionHandler(simpleType);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {
            // For assert, the assertion child, handled by AssertionHandler with the simple type,
            // adds an AssertionFacet instead.
            if (!localName.equals("assert")) {
                String value = attributes.getValue(NamespaceUri.NULL, "value");

                // makeFacet also receives the SCM element's in-scope namespaces.
                Facet facet = Facet.makeFacet(localName, value, loader.config, namespaces);

                String fixed = attributes.getValue(NamespaceUri.NULL, "fixed");
                // fixed is applied only when present, so otherwise the facet keeps its own
                // setting.
                if (fixed != null) {
                    facet.setFixed(toBoolean(fixed));
                }
                // Pattern facets are marked not to merge, take the optional flags attribute and
                // are compiled before being added to the type.
                if (facet instanceof PatternFacet) {
                    ((PatternFacet) facet).setDoNotMerge(true);
                    String flags = attributes.getValue(NamespaceUri.NULL, "flags");
                    if (flags != null) {
                        ((PatternFacet) facet).setFlags(flags);
                    }
                    ((PatternFacet) facet).compile(null);
                }

                simpleType.addFacet(facet);
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handles a preprocess entry, whose assertion children become the action and reverse action of
     * a PreprocessFacet.
     */
    private static class PreprocessHandler extends SCMNodeHandler {

        private final UserSimpleType simpleType;
        private final PreprocessFacet facet;

        /**
         * The facet is created and added to the type when the parent picks this handler, before
         * this element's attributes are read.
         */
        public PreprocessHandler(UserSimpleType simpleType) {
            this.simpleType = simpleType;
            this.facet = new PreprocessFacet();
            simpleType.addFacet(facet);
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("assertion")) {
                // Assertion children receive the facet itself, so AssertionHandler sets its action
                // rather than adding a facet.
                return new AssertionHandler(facet);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {

            String fixed = attributes.getValue(NamespaceUri.NULL, "fixed");
            if (fixed != null) {
                facet.setFixed(toBoolean(fixed));
            }

        }

        public void processElementEnd() {

        }
    }

    /**
     * Creates an element, wildcard or model group particle, sets its occurrence limits and
     * attaches it to the complex type or model group that holds it.
     */
    private static class ParticleHandler extends SCMNodeHandler {

        private final SchemaComponent container; // complexType or modelGroup
        private Particle particle;

        public ParticleHandler(SchemaComponent container) {
            this.container = container;
        }

        /**
         * The three group names cast the particle to ModelGroupParticle, so they apply only under
         * modelGroupParticle; under another particle kind the cast throws ClassCastException.
         */
        public SCMNodeHandler handleChildElement(String localName) {
            switch (localName) {
                case "sequence":
                    return new ModelGroupHandler((ModelGroupParticle) particle);
                case "choice":
                    return new ModelGroupHandler((ModelGroupParticle) particle);
                case "all":
                    return new ModelGroupHandler((ModelGroupParticle) particle);
                default:
                    return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {
            EnterpriseConfiguration config = loader.config;
            switch (localName) {
                case "elementParticle":
                    particle = new ElementParticle(config, null);
                    break;
                case "elementWildcard":
                    particle = new ElementWildcard(config);
                    break;
                case "modelGroupParticle":
                    particle = new ModelGroupParticle(config, null);
                    break;
                default:
                    throw new SchemaException("Unknown kind of particle " + localName);
            }

            // minOccurs defaults to 1 and maxOccurs to -1, which stands for unbounded. For
            // example, " unbounded " is trimmed and gives -1, "3" gives 3 and an absent maxOccurs
            // gives -1; a non-numeric value throws NumberFormatException.
            String minOccursAtt = attributes.getValue(NamespaceUri.NULL, "minOccurs");
            int minOccurs = 1;
            if (minOccursAtt != null) {
                minOccurs = Integer.parseInt(minOccursAtt.trim());
            }
            particle.setMinOccurs(minOccurs);

            String maxOccursAtt = attributes.getValue(NamespaceUri.NULL, "maxOccurs");
            int maxOccurs = -1;
            if (maxOccursAtt != null) {
                maxOccursAtt = maxOccursAtt.trim();
                if (maxOccursAtt.equals("unbounded")) {
                    maxOccurs = -1;
                } else {
                    maxOccurs = Integer.parseInt(maxOccursAtt);
                }
            }
            particle.setMaxOccurs(maxOccurs);

            // Element particles and element wildcards always record a fixup for their ref. A model
            // group particle does so only when it has a ref; otherwise a nested sequence, choice
            // or all child sets its target.
            if (particle instanceof ElementParticle) {
                String ref = attributes.getValue(NamespaceUri.NULL, "ref");
                loader.fixups.add(new Fixup(particle, ref, FIXUP_ELEMENT_PARTICLE_REF));
            } else if (particle instanceof ModelGroupParticle) {
                String ref = attributes.getValue(NamespaceUri.NULL, "ref");
                if (ref != null) {
                    loader.fixups.add(new Fixup(particle, ref, FIXUP_MODEL_GROUP_PARTICLE_REF));
                }
            } else if (particle instanceof ElementWildcard) {
                String ref = attributes.getValue(NamespaceUri.NULL, "ref");
                loader.fixups.add(new Fixup(particle, ref, FIXUP_ELEMENT_WILDCARD_REF));
            } else {
                throw new IllegalStateException("Unknown particle " + particle.getClass().getName());
            }

            // A model group appends the particle; a complex type sets it as its single particle,
            // so a second particle child would replace the first.
            if (container instanceof ModelGroup) {
                ((ModelGroup) container).addParticle(particle);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType) container).setParticle(particle);
            } else {
                throw new IllegalArgumentException(container.getClass().getName());
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Builds a sequence, choice or all group and collects the particles of its children.
     */
    private static class ModelGroupHandler extends SCMNodeHandler {
        private final ModelGroupParticle referrer;     // referrer may be null for a top-level model group definition
        protected ModelGroup group;

        public ModelGroupHandler() {
            this.referrer = null;
        }

        public ModelGroupHandler(ModelGroupParticle referrer) {
            this.referrer = referrer;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            switch (localName) {
                case "elementParticle": return new ParticleHandler(group);
                case "elementWildcard": return new ParticleHandler(group);
                case "modelGroupParticle": return new ParticleHandler(group);
                default:
                    return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {
            // Only sequence, choice and all are accepted; any other name fails the load.
            switch (localName) {
                case "sequence":
                    group = new SequenceModelGroup();
                    break;
                case "choice":
                    group = new ChoiceModelGroup();
                    break;
                case "all":
                    group = new AllModelGroup();
                    break;
                default:
                    throw new SchemaException("Unknown kind of model group " + localName);
            }

            // Under a model group particle, the particle's target is set to the new group
            // directly, so this case needs no fixup.
            if (referrer != null) {
                referrer.setTarget(group);
            }

            // Groups have no id, so they are kept in anonComponents to be elaborated at the end of
            // load.
            loader.anonComponents.add(group);
        }

        public void processElementEnd() {

        }
    }

    /**
     * Compiles an assertion test and attaches it to a complex type, a simple type (as an
     * AssertionFacet) or a preprocess facet.
     */
    private static class AssertionHandler extends SCMNodeHandler {

        private final Object container;  // UserComplexType, UserSimpleType or PreprocessFacet

        public AssertionHandler(Object container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {

            String xpathText = attributes.getValue(NamespaceUri.NULL, "test");
            String xmlBase = attributes.getValue(NamespaceUri.XML, "base");
            String defaultNamespace = attributes.getValue(NamespaceUri.NULL, "defaultNamespace");
            NamespaceUri defaultNamespaceUri = NamespaceUri.of(defaultNamespace);
            String sweep =  attributes.getValue(NamespaceUri.NULL, "sweep");

            XPathEvaluator evaluator;
            // Complex type assertions use the XSDAssert evaluator; simple types and preprocess
            // facets use a plain XPathEvaluator.
            if (container instanceof UserComplexType) {
                evaluator = new XSDAssert.CustomizedXPath(loader.config);
            } else {
                evaluator = new XPathEvaluator(loader.config);
            }
            IndependentContext env = (IndependentContext) evaluator.getStaticContext();

            String nsContext = attributes.getValue(NamespaceUri.NULL, "nsContext");
            NamespaceMap nsMap = PackageLoaderHE.fromExportedNamespaces(nsContext);
            env.setNamespaceResolver(nsMap);
            env.setBaseURI(xmlBase);
            env.setDefaultElementNamespace(defaultNamespaceUri);
            // The schema's local id, set from the root's dmk attribute when present, is copied
            // into the package data; the root start tag is always handled before any assertion.
            env.getPackageData().setLocalLicenseId(loader.schema.getLocalLicenseId());
            env.setSchemaAware(true);

            boolean isSimple = container instanceof UserSimpleType ||
                    container instanceof UserComplexType && ((UserComplexType) container).isSimpleContent();

            XPathVariable valueVariable = null;
            // $value is declared for simple values, for preprocess facets, or when the test text
            // contains "$value" as a plain substring. For example, test="$value > 0" on an
            // element-only complex type still gets the variable; otherwise valueVariable stays
            // null.
            if (isSimple || container instanceof PreprocessFacet || xpathText.contains("$value")) {
                valueVariable = env.declareVariable(NamespaceUri.NULL, "value");
            }


            XPathExpression condition;
            try {
                // Compiled after the variable is declared, so references to $value resolve; an
                // error fails the load as SchemaException.
                condition = evaluator.createExpression(xpathText);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }

            // The assertion keeps the compiled condition, the variable (possibly null), an empty
            // parameter map and the test text; the static context is stored as well.
            Assertion assertion = new Assertion(loader.config, condition, valueVariable, new HashMap(), xpathText);
            assertion.setStaticContext(env);
            // sweep must exactly match the name of a Sweep constant; any other value makes valueOf
            // throw IllegalArgumentException.
            if (sweep != null) {
                assertion.setSweep(Sweep.valueOf(sweep));
            }
            // Failing nodes are returned only for complex type assertions with no sweep attribute.
            assertion.setReturnsFailingNodes(container instanceof UserComplexType && sweep == null);


            if (container instanceof UserComplexType) {
                ((UserComplexType) container).addAssertion(assertion);
            } else if (container instanceof UserSimpleType) {
                UserSimpleType ust = (UserSimpleType) container;

                AssertionFacet facet = new AssertionFacet(assertion);
                ust.addFacet(facet);

            } else if (container instanceof PreprocessFacet) {
                PreprocessFacet ppf = (PreprocessFacet) container;
                // Order decides the role: the first assertion is the action and any later one sets
                // the reverse action, so a third would replace the second.
                if (ppf.getAction() == null) {
                    ppf.setAction(assertion);
                } else {
                    ppf.setReverseAction(assertion);
                }
            }

        }

        public void processElementEnd() {

        }
    }

    /**
     * Records a fixup that sets the open content wildcard of the complex type from the wildcard
     * id.
     */
    private static class OpenContentHandler extends SCMNodeHandler {
        private final UserComplexType container;

        public OpenContentHandler(UserComplexType container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String mode = attributes.getValue(NamespaceUri.NULL, "mode");
            String wildcardRef = attributes.getValue(NamespaceUri.NULL, "wildcard");
            // The mode "suffix" selects suffix handling; every other mode value is treated as
            // interleave.
            if (mode.equals("suffix")) {
                loader.fixups.add(new Fixup(container, wildcardRef, FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX));
            } else {
                loader.fixups.add(new Fixup(container, wildcardRef, FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE));
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Attaches an AttributeWildcard to a complex type or attribute group; its Wildcard is filled
     * in by fixup from the ref id.
     */
    private static class AttributeWildcardHandler extends SCMNodeHandler {

        private final SchemaComponent container;  // UserComplexType or AttributeGroupDecl

        public AttributeWildcardHandler(SchemaComponent container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String ref = attributes.getValue(NamespaceUri.NULL, "ref");
            // The configuration is taken from the pipeline through getConfiguration and cast,
            // rather than from loader.config.
            AttributeWildcard awc = new AttributeWildcard((EnterpriseConfiguration) loader.getConfiguration());
            if (container instanceof AttributeGroupDecl) {
                ((AttributeGroupDecl)container).setAnyAttribute(awc);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType)container).setNonInheritedAnyAttribute(awc);
            } else {
                throw new IllegalArgumentException(container.getClass().getName());
            }
            loader.fixups.add(new Fixup(awc, ref, FIXUP_ATTRIBUTE_WILDCARD_REF));
        }

        public void processElementEnd() {

        }
    }

    /**
     * Collects the typed values of a fixed or default entry from its item children and sets a
     * ValueConstraint on the container when the entry closes.
     */
    private static class ValueConstraintHandler extends SCMNodeHandler {

        /**
         * Typed values delivered by item children, in document order.
         */
        private final ArrayList<AtomicValue> atomicValues = new ArrayList<AtomicValue>(4);
        private String lexicalForm;
        private final SchemaComponent container;
        private final String variety;  // "fixed" or "default"

        public ValueConstraintHandler(SchemaComponent container, String variety) {
            this.container = container;
            this.variety = variety;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("item")) {
                return new ItemHandler(this);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            // An absent lexicalForm gives a constraint with no lexical form.
            lexicalForm = attributes.getValue(NamespaceUri.NULL, "lexicalForm");
        }

        public void processElementEnd() {
            final AtomicSequence value;
            // One item gives a single atomic value; zero or several give an AtomicArray. Three
            // items under a list-typed default, for example, become a three-item array, and none
            // gives an empty one.
            if (atomicValues.size() == 1) {
                value = atomicValues.get(0);
            } else {
                value = new AtomicArray(atomicValues);
            }
            // Only ComponentWithValueConstraint containers receive the constraint; it is built at
            // the end tag because the items arrive as children after the start tag.
            if (container instanceof ComponentWithValueConstraint) {
                ValueConstraint.Variety vcVariety =
                        variety.equals("fixed") ?
                        ValueConstraint.Variety.FIXED :
                        ValueConstraint.Variety.DEFAULT;
                ValueConstraint vc = new ValueConstraint(
                        vcVariety,
                        lexicalForm == null ? null : StringView.tidy(lexicalForm));
                vc.setValue(value);
                ((ComponentWithValueConstraint) container).setValueConstraint(vc);
            }
        }

        /**
         * Called by ItemHandler once for each item child.
         */
        public void appendAtomicValue(AtomicValue item) {
            atomicValues.add(item);
        }
    }

    /**
     * Converts one item entry to a typed atomic value and hands it to the enclosing
     * ValueConstraintHandler.
     */
    private static class ItemHandler extends SCMNodeHandler {

        private final ValueConstraintHandler container;

        public ItemHandler(ValueConstraintHandler container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {
            String type = attributes.getValue(NamespaceUri.NULL, "type");
            // The first character of the type attribute is dropped, the rest is looked up as a
            // type in the XML Schema namespace, and the result is cast to BuiltInAtomicType.
            BuiltInAtomicType t = (BuiltInAtomicType)
                    loader.config.getSchemaType(new StructuredQName("", NamespaceUri.SCHEMA, type.substring(1)));
            String value = attributes.getValue(NamespaceUri.NULL, "value");
            String namespaceAtt = attributes.getValue(NamespaceUri.NULL, "namespace");
            AtomicValue typedValue;
            try {
                // Without a namespace attribute, the lexical value is converted with the
                // configuration's conversion rules and the first item is kept. With one, the value
                // is split into prefix and local part and built as a QName or NOTATION value in
                // that namespace; "p:code", for example, gives prefix p and local name code.
                if (namespaceAtt == null) {
                    typedValue = t.getTypedValue(
                            StringView.tidy(value), null, loader.config.getConversionRules()).head();

                } else {
                    NamespaceUri namespace = NamespaceUri.of(namespaceAtt);
                    String[] parts = NameChecker.getQNameParts(value);
                    if (t.equals(BuiltInAtomicType.QNAME)) {
                        typedValue = new QNameValue(parts[0], namespace, parts[1]);
                    } else if (t.equals(BuiltInAtomicType.NOTATION)) {
                        typedValue = new NotationValue(parts[0], namespace, parts[1]);
                    } else {
                        // Only QName and NOTATION values are expected to carry a namespace
                        // attribute.
                        throw new AssertionError("Unknown namespace-sensitive type " + type);
                    }
                }
            } catch (QNameException | XPathException e) {  // shouldn't fail;
                // A malformed QName or a failed conversion fails the load as SchemaException.
                throw new SchemaException(e);
            }
            container.appendAtomicValue(typedValue);
        }

        public void processElementEnd() {

        }
    }

    /**
     * Builds a Wildcard from its processContents, namespace constraint and disallowed names; other
     * components reach it through fixups by id.
     */
    private static class WildcardHandler extends SCMNodeHandler {
        public WildcardHandler() {
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces)
                throws SchemaException {
            Wildcard wildcard = new Wildcard();
            wildcard.setConfiguration((EnterpriseConfiguration) loader.getConfiguration());
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            // Only wildcards with an id are registered where fixups can find them.
            if (id != null) {
                loader.components.put(id, wildcard);
            }

            String processContents = attributes.getValue(NamespaceUri.NULL, "processContents");
            wildcard.setProcessContents(processContents);

            String constraint = attributes.getValue(NamespaceUri.NULL, "constraint");
            // "any" adds no namespace restriction; "not" lists excluded namespaces; "enumeration"
            // first allows no namespace and then admits each listed one. In both lists "##local"
            // stands for no namespace. Any other constraint fails the load.
            switch (constraint) {
                case "any":
                    break;
                case "not":
                    String namespaceList = attributes.getValue(NamespaceUri.NULL, "namespaces");
                    StringTokenizer st = new StringTokenizer(namespaceList, " \t\n\r");
                    while (st.hasMoreTokens()) {
                        String ns = st.nextToken();
                        wildcard.addDisallowedNamespace(ns.equals("##local") ? NamespaceUri.NULL : NamespaceUri.of(ns));
                    }
                    break;
                case "enumeration":
                    wildcard.setNoNamespacesAllowed();
                    namespaceList = attributes.getValue(NamespaceUri.NULL, "namespaces");
                    st = new StringTokenizer(namespaceList, " \t\n\r");
                    while (st.hasMoreTokens()) {
                        String ns = st.nextToken();
                        wildcard.addAllowedNamespace(ns.equals("##local") ? NamespaceUri.NULL : NamespaceUri.of(ns));
                    }
                    break;
                default:
                    throw new SchemaException("Unknown wildcard constraint " + constraint);
            }

            // In notQName, "##defined" and "##definedSibling" set flags; every other token is read
            // as a Clark name, allocated in the name pool and masked before it is stored.
            String disallowedQNames = attributes.getValue(NamespaceUri.NULL, "notQName");
            if (disallowedQNames != null) {
                NamePool pool = loader.getNamePool();
                StringTokenizer st = new StringTokenizer(disallowedQNames, " \r\t\n");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if ("##defined".equals(token)) {
                        wildcard.setDisallowDefinedNames(true);
                    } else if ("##definedSibling".equals(token)) {
                        wildcard.setDisallowDefinedSiblings(true);
                    } else {
                        int nc = pool.allocateClarkName(token);
                        wildcard.addDisallowedQName(nc & 0xfffff);
                    }
                }
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Holds the FiniteStateMachine built for a complex type while its state children are read.
     */
    private static class FiniteStateMachineHandler extends SCMNodeHandler {
        private final FiniteStateMachine fsm;

        public FiniteStateMachineHandler(UserComplexType complexType) {
            // The machine is created and attached to the complex type when the parent picks this
            // handler; the open content fixups later find it on the type.
            fsm = new FiniteStateMachine(complexType, true);
            complexType.setFiniteStateMachine(fsm);
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("state")) {
                return new FiniteStateMachineStateHandler(this);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {

        }

        /**
         * Used by the state and edge handlers to reach the machine.
         */
        public FiniteStateMachine getFiniteStateMachine() {
            return fsm;
        }

        public void processElementEnd() {

        }
    }

    /**
     * Creates or reuses one state of the machine, sets its final flag and limits, and records an
     * afterMax edge when one is given.
     */
    private static class FiniteStateMachineStateHandler extends SCMNodeHandler {
        private final FiniteStateMachineHandler fsmHandler;
        private DeterminizedState state;

        public FiniteStateMachineStateHandler(FiniteStateMachineHandler fsmHandler) {
            this.fsmHandler = fsmHandler;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("edge")) {
                return new FiniteStateMachineEdgeHandler(fsmHandler, state);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String stateNumber = attributes.getValue(NamespaceUri.NULL, "nr");
            FiniteStateMachine fsm = fsmHandler.getFiniteStateMachine();
            // State 0 is the initial state the machine already holds, and every other nr creates a
            // new state; nr is used only for this test and for afterMax edges, while edge children
            // take the number from the state object.
            if (stateNumber.equals("0")) {
                state = (DeterminizedState) fsm.getInitialState(); // already allocated in this case
            } else {
                state = new DeterminizedState(fsm);
            }

            String isFinal = attributes.getValue(NamespaceUri.NULL, "final");
            state.setFinalState(toBoolean(isFinal));

            String min = attributes.getValue(NamespaceUri.NULL, "minOccurs");
            String max = attributes.getValue(NamespaceUri.NULL, "maxOccurs");
            // Limits are set only when both minOccurs and maxOccurs are present, with unbounded
            // stored as -1; minOccurs="2" with maxOccurs="unbounded", for example, gives limits 2
            // and -1.
            if (min != null && max != null) {
                state.setLimits(Integer.parseInt(min),
                        max.equals("unbounded") ? -1 : Integer.parseInt(max));
            }

            String afterMax = attributes.getValue(NamespaceUri.NULL, "afterMax");
            // afterMax gives a target state number; it is recorded as a pending "##afterMax" edge
            // from this state because the target may not exist yet.
            if (afterMax != null) {
                PendingEdge leavingEdge = new PendingEdge();
                leavingEdge.machine = fsm;
                leavingEdge.termId = "##afterMax";
                leavingEdge.fromState = Integer.parseInt(stateNumber);
                leavingEdge.toState = Integer.parseInt(afterMax);
                loader.pendingEdges.add(leavingEdge);
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Records one edge of the enclosing state as a PendingEdge, to be built in load.
     */
    private static class FiniteStateMachineEdgeHandler extends SCMNodeHandler {
        private final FiniteStateMachineHandler fsm;
        private final DeterminizedState state;

        public FiniteStateMachineEdgeHandler(FiniteStateMachineHandler fsm, DeterminizedState state) {
            this.fsm = fsm;
            this.state = state;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            // term is a component id, or a pseudo term handled in load; "to" is parsed now and
            // throws NumberFormatException if absent or not numeric.
            String term = attributes.getValue(NamespaceUri.NULL, "term");
            int targetState = Integer.parseInt(attributes.getValue(NamespaceUri.NULL, "to"));

            PendingEdge pe = new PendingEdge();
            pe.machine = fsm.getFiniteStateMachine();
            // The source state number comes from the state object made by the enclosing state
            // handler.
            pe.fromState = state.getStateNumber();
            pe.toState = targetState;
            pe.termId = term;
            loader.pendingEdges.add(pe);
        }

        public void processElementEnd() {
        }
    }

    /**
     * Holds an edge as state numbers and a term id until load can look up both states and the
     * term.
     */
    private static class PendingEdge {
        public FiniteStateMachine machine;
        public int fromState;    // the state number in the machine where the edge is to start
        public int toState;      // the state number in the machine where the edge is to end
        public String termId;    // the content model term
    }

    /**
     * Null gives false, and after trimming only "1" and "true" give true, so "TRUE" or "yes" give
     * false.
     */
    private static boolean toBoolean(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        return s.equals("1") || s.equals("true");
    }


    /**
     * Process a constraint attribute such as final or block. (The same syntax works for all these attributes.)
     * @param attName     The attribute name, for error messages
     * @param value       The value of the attribute
     * @param allowed     The sum of all properties that are valid in this given attribute value
     * @return the corresponding integer value
     */
    public static int parseFinalOrBlock(String attName, String value, int allowed) throws SchemaException {
        // An absent attribute means no keywords are set.
        if (value == null) {
            return 0;
        }
        // "#all", with surrounding whitespace allowed, returns the whole allowed mask.
        if (Whitespace.trim(value).equals("#all")) {
            return allowed;
        }
        int result = 0;
        // Each whitespace-separated token maps to one derivation bit; an unknown keyword throws,
        // naming the attribute and the token.
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken();
            int bit;
            switch (s) {
                case "union":
                    bit = SchemaType.DERIVATION_UNION;
                    break;
                case "list":
                    bit = SchemaType.DERIVATION_LIST;
                    break;
                case "restriction":
                    bit = SchemaType.DERIVATION_RESTRICTION;
                    break;
                case "extension":
                    bit = SchemaType.DERIVATION_EXTENSION;
                    break;
                case "substitution":
                    bit = SchemaType.DERIVE_BY_SUBSTITUTION;
                    break;
                default:
                    String err = "Invalid " + Err.wrap(attName, 2) + " value " + Err.wrap(s, 4);
                    throw new SchemaException(err);
            }
            // A known keyword that falls outside the allowed mask is rejected. For example, "list"
            // is refused when allowed = 3. Repeated keywords are harmless, because the bits
            // are combined with OR.
            if ((bit & ~allowed) != 0) {
                String err = "The " + Err.wrap(attName, 2) + " value " + Err.wrap(s, 4) + " is not allowed here";
                throw new SchemaException(err);
            }
            result |= bit;
        }
        return result;
    }


    /**
     * A deferred assignment: source is the object to update, targetId the id to resolve (or a
     * '#'-prefixed built-in name for type references), and property the code that selects the
     * setter.
     */
    private static class Fixup {
        private final Object source;
        private final String targetId;
        private final int property;

        public Fixup(Object source, String targetId, int property) {
            this.source = source;
            this.targetId = targetId;
            this.property = property;
        }

        /**
         * Runs from load after parsing, when the components map holds every component with an id;
         * an unknown property code falls to the default branch and changes nothing.
         */
        public void apply(SchemaModelLoader loader) {
            switch (property) {
                case FIXUP_ELEMENT_TYPE: {
                    ((ElementDecl) source).setTypeReference(loader.makeTypeReference(targetId));
                    break;
                }
                case FIXUP_ELEMENT_SUBSTITUTION_GROUP:
                    // A substitution group stores the head's component name, not the head object.
                    ElementDecl head = (ElementDecl)loader.components.get(targetId);
                    ((ElementDecl)source).addSubstitutionGroupHead(head.getComponentName());
                    break;
                case FIXUP_ATTRIBUTE_TYPE: {
                    ((AttributeDecl) source).setTypeReference(loader.makeTypeReference(targetId));
                    break;
                }
                case FIXUP_ALTERNATIVE_TYPE: {
                    ((TypeAlternative) source).setTypeReference(loader.makeTypeReference(targetId));
                    break;
                }
                case FIXUP_COMPLEX_TYPE_BASE_TYPE: {
                    ((UserComplexType) source).setBaseTypeReference(loader.makeTypeReference(targetId));
                    break;
                }
                case FIXUP_COMPLEX_TYPE_SIMPLE_TYPE: {
                    ((UserComplexType) source).setSimpleContentTypeReference(loader.makeTypeReference(targetId));
                    break;
                }
                case FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX: {
                    // The wildcard is set on the type and, when the type has a state machine, on
                    // the machine too, with false for suffix and true for interleave.
                    Wildcard wildcard = (Wildcard) loader.components.get(targetId);
                    ((UserComplexType) source).setOpenContentWildcard(wildcard, "suffix", true);
                    FiniteStateMachine fsm = ((UserComplexType) source).getFiniteStateMachine();
                    if (fsm != null) {
                        fsm.setOpenContentWildcard(wildcard, false);
                    }
                    break;
                }
                case FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE: {
                    Wildcard wildcard = (Wildcard) loader.components.get(targetId);
                    ((UserComplexType) source).setOpenContentWildcard(wildcard, "interleave", true);
                    FiniteStateMachine fsm = ((UserComplexType) source).getFiniteStateMachine();
                    if (fsm != null) {
                        fsm.setOpenContentWildcard(wildcard, true);
                    }
                    break;
                }
                case FIXUP_SIMPLE_TYPE_ITEM_TYPE: {
                    ((UserListType) source).setItemTypeReference(loader.makeTypeReference(targetId));
                    break;
                }
                case FIXUP_SIMPLE_TYPE_MEMBER_TYPE: {
                    ((UserUnionType) source).addMemberTypeReference(loader.makeTypeReference(targetId));
                    break;
                }
                case FIXUP_SIMPLE_TYPE_BASE_TYPE: {
                    ((UserSimpleType) source).setBaseTypeReference(loader.makeTypeReference(targetId));
                    break;
                }
                case FIXUP_ATTRIBUTE_USE_DECLARATION: {
                    // Attribute uses, element particles and model group particles get both the
                    // target object and its name.
                    SchemaComponent target = loader.components.get(targetId);
                    ((AttributeUse) source).setTarget(target);
                    ((AttributeUse) source).setTargetComponentName(((AttributeDecl) target).getComponentName());
                    break;
                }
                case FIXUP_ATTRIBUTE_WILDCARD_REF: {
                    SchemaComponent target = loader.components.get(targetId);
                    ((AttributeWildcard) source).setWildcard((Wildcard) target);
                    break;
                }
                case FIXUP_ELEMENT_PARTICLE_REF: {
                    SchemaComponent target = loader.components.get(targetId);
                    ((ElementParticle) source).setTarget(target);
                    ((ElementParticle) source).setTargetComponentName(((ElementDecl) target).getComponentName());
                    break;
                }
                case FIXUP_ELEMENT_WILDCARD_REF: {
                    SchemaComponent target = loader.components.get(targetId);
                    ((ElementWildcard) source).setWildcard((Wildcard) target);
                     break;
                }
                case FIXUP_MODEL_GROUP_PARTICLE_REF: {
                    SchemaComponent target = loader.components.get(targetId);
                    ((ModelGroupParticle) source).setTarget(target);
                    ((ModelGroupParticle) source).setTargetComponentName(((ModelGroupDefinition) target).getModelGroupName());
                    break;
                }
                case FIXUP_KEYREF_KEY: {
                    // A keyref gets the target constraint object and records that constraint's
                    // name.
                    IdentityConstraint target = (IdentityConstraint) loader.components.get(targetId);
                    ((KeyRef) source).setTargetKey(target);
                    ((KeyRef)source).setTargetComponentName(target.getConstraintName());
                    break;
                }
                case FIXUP_IDENTITY_CONSTRAINT_REF: {
                    IdentityConstraint target = (IdentityConstraint) loader.components.get(targetId);
                    ((IdentityConstraintReference) source).setTarget(target);
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Property codes for Fixup, grouped by the kind of component they update; each is matched in
     * the switch of Fixup.apply.
     */
    private final static int FIXUP_ELEMENT_TYPE = 1;
    private final static int FIXUP_ELEMENT_SUBSTITUTION_GROUP = 2;

    private final static int FIXUP_ATTRIBUTE_TYPE = 11;
    private final static int FIXUP_ALTERNATIVE_TYPE = 12;

    private final static int FIXUP_COMPLEX_TYPE_BASE_TYPE = 21;
    private final static int FIXUP_COMPLEX_TYPE_SIMPLE_TYPE = 22;
    private final static int FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX = 23;
    private final static int FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE = 24;

    private final static int FIXUP_SIMPLE_TYPE_ITEM_TYPE = 31;
    private final static int FIXUP_SIMPLE_TYPE_MEMBER_TYPE = 32;
    private final static int FIXUP_SIMPLE_TYPE_BASE_TYPE = 33;

    private final static int FIXUP_ATTRIBUTE_USE_DECLARATION = 41;
    private final static int FIXUP_ATTRIBUTE_WILDCARD_REF = 42;

    private final static int FIXUP_ELEMENT_PARTICLE_REF = 51;
    private final static int FIXUP_ELEMENT_WILDCARD_REF = 52;

    private final static int FIXUP_MODEL_GROUP_PARTICLE_REF = 61;

    private final static int FIXUP_KEYREF_KEY = 62;

    private final static int FIXUP_IDENTITY_CONSTRAINT_REF = 63;

    /**
     * Builds a type reference already bound to its target. "#decimal", for example, maps to the
     * built-in type with local name decimal; any other value is an id from the components map,
     * cast to SchemaType, whose fingerprint is used.
     */
    private TypeReference makeTypeReference(String targetId) {
        if (targetId.startsWith("#")) {
                SchemaType builtInType = BuiltInType.getSchemaTypeByLocalName(targetId.substring(1));
                TypeReference ref = new TypeReference(builtInType.getFingerprint(), config, null);
                ref.setTarget(builtInType);
                return ref;
        } else {
            SchemaType userType = (SchemaType)components.get(targetId);
            int fp = userType.getFingerprint();
            TypeReference ref = new TypeReference(fp, config, null);
            ref.setTarget(userType);
            return ref;
        }
    }
}
