package com.welromex.ee.schema.sdoc;

import com.welromex.ee.config.StandardSchemaResolver;
import com.welromex.ee.jaxp.SchemaFactoryImpl;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.function.Function;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.event.Valve;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.AllElementsSpaceStrippingRule;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Durability;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * This class contains the logic to read an XML Schema document; the basic reading
 * logic is the same whether reading the main module of the schema, or a module that
 * is included or imported
 */

public abstract class SchemaReader {
    private SchemaReader() {}

    /**
     * Get a Source object that can be used for reading a named document. If an application
     * SchemaURIResolver is defined, it is used first; if it supplies nothing, the system-defined
     * resolver will be used. The resolvers are given the target namespace, the base URI, and the
     * literal schema location.
     * @param baseURI URI of the document containing the schemaLocation
     * @param relativeURI Value of the schemaLocation attribute on the include/import
     * @param compiler the schema compiler in use
     * @param targetNamespaceUri namespace of the module sought (which may be null)
     * @return the Source, or null if none was found
     */

    public static Source getSource(
            String baseURI, String relativeURI, SchemaCompiler compiler,
            NamespaceUri targetNamespaceUri) throws SchemaException {
        Source[] sources;
        try {
            String[] locations = new String[1];
            locations[0] = relativeURI;
            sources = null;
            SchemaURIResolver r = compiler.getSchemaURIResolver();
            String targetNamespace = targetNamespaceUri == null ? null : targetNamespaceUri.toString();
            if (r != null) {
                sources = r.resolve(
                        targetNamespace,
                        baseURI,
                        locations);
            }
            // A resolver that returns null, or one null entry for the single location, counts as
            // no answer, so the standard resolver is tried next; an empty array is not treated
            // that way and leads to null below.
            if (sources == null || sources.length == 1 && sources[0] == null) {
                r = new StandardSchemaResolver(compiler.getConfiguration());
                sources = r.resolve(
                        targetNamespace,
                        baseURI,
                        locations);
            }
            // An empty result or a null first entry means the location could not be resolved, and
            // the caller gets null rather than an exception.
            if (sources.length == 0 || sources[0] == null) {
                return null;
            }
            // Only the first Source is returned, so any extra entries from a resolver would be
            // dropped silently; raising an error here keeps that from happening.
            if (sources.length != 1) {
                throw new UnsupportedOperationException(
                        "SchemaURIResolver is currently restricted to return one source for each schemaLocation");
            }
            return sources[0];
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Get a set of Source objects that can be used for reading a list of documents,
     * all known to be from the same namespace. The application SchemaURIResolver is
     * used; if it returns null, the system-defined resolver will be used.
     * @param baseURI URI of the document containing the schemaLocation
     * @param relativeURIs Value of the schemaLocation attribute on the import
     * @param compiler the current schema compiler: allows access to the application resolver
     * @param targetNamespace namespace of the module sought
     */

    public static Source[] getSources(
            String baseURI, String[] relativeURIs, SchemaCompiler compiler, NamespaceUri targetNamespace)
            throws SchemaException {
        try {
            // Unlike getSource, the application resolver is called here without a null check, so a
            // compiler with no SchemaURIResolver must not reach this method. An array of null
            // entries is also returned as it stands.
            Source[] sources = compiler.getSchemaURIResolver().resolve(
                    targetNamespace.toString(),
                    baseURI,
                    relativeURIs);
            if (sources == null) {
                // Possible if the application schema URI resolver returns null.
                SchemaURIResolver r = new StandardSchemaResolver(compiler.getConfiguration());
                sources = r.resolve(
                        targetNamespace.toString(),
                        baseURI,
                        relativeURIs);
            }
            return sources;
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Read a source document supplied as a Source, building it into a tree
     */

    public static SchemaDocument read(Source source, SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer)
            throws SchemaException {
        boolean tracing = pipe.getConfiguration().isTiming();

        String docId = source.getSystemId();
        if (docId == null) {
            docId = "(unknown URI)";
        }
        if (tracing) {
            pipe.getConfiguration().getLogger().info("Loading schema document " + docId);
        }

        SchemaDocument schemaDocument = buildSchemaDocument(source, compiler, pipe, referrer);

        AxisIterator children = schemaDocument.getDocument().getRootNode().iterateAxis(
                    AxisInfo.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        // If the root has no element child, top is null and the namespace check below fails before
        // the null-aware location code further down is reached.
        NodeInfo top = children.next();
        // A document in the SCM namespace is a compiled schema that has already been built by the
        // valve into a TinyTree, so attribute processing and validation are skipped.
        if (top.getNamespaceUri().equals(NamespaceUri.SCM)) {
            if (tracing) {
                pipe.getConfiguration().getLogger().info("Loaded compiled schema document " + docId);
            }
            return schemaDocument;
        }

        if (!(top instanceof XSDSchema)) {
            SchemaException err = new SchemaException("Outermost element of schema document must be xs:schema");
            Loc loc = new Loc(source.getSystemId(), top == null ? 1 : top.getLineNumber(), -1);
            err.setLocator(loc);
            pipe.getErrorReporter().report(new XmlProcessingException(err));
            throw err;
        }

        compiler.setPipelineConfiguration(pipe);
        // The document is marked as being read before its subtree is validated, so that includes
        // or imports that lead back to the same document can be seen during validation.
        compiler.setBeingRead(source.getSystemId());

        // now process the schema element
        ((XSDSchema) top).processAllAttributes();
        ((XSDSchema) top).validateSubtree(compiler);
        // The document is recorded as read even when errors were found, before the error count is
        // checked.
        compiler.markAsRead(source.getSystemId(), (XSDSchema) top);

        int errors = ((XSDSchema)top).getErrorCount();
        if (errors > 0) {
            // With errors == 3 the message reads "3 errors were found while processing the
            // schema".
            String msg = errors == 1 ? "One error was" : errors + " errors were";
            throw new SchemaException(msg + " found while processing the schema");
        }

        if (tracing) {
            pipe.getConfiguration().getLogger().info("Finished loading schema document " + source.getSystemId());
        }

        return schemaDocument;
    }

    /**
     * Read a source XML schema document from a supplied Source, building it into
     * a tree.
     *
     * @param source    A JAXP Source object representing the schema document
     * @param compiler  the schema compiler to be used
     * @param pipe      The pipeline configuration
     * @param referrer  The element that references the source, or null if it was specified in the API
     * @return the SchemaDocument containing the result of the parsing
     * @throws SchemaException in the event of any parsing errors
     */

    public static SchemaDocument buildSchemaDocument(
            Source source,
            SchemaCompiler compiler,
            PipelineConfiguration pipe,
            SchemaElement referrer)
            throws SchemaException {

        // Build a tree using a SchemaNodeFactory. This factory is responsible for building
        // the subclasses of SchemaNode in response to notification events
        SchemaNodeFactory nodeFactory = new SchemaNodeFactory(compiler, pipe, referrer);

        // Set up the pipeline that will populate the schema tree.
        // A CommentStripper removes comments.

        LinkedTreeBuilder schemaBuilder = new LinkedTreeBuilder(pipe, Durability.LASTING);
        // Line numbers and this system id end up in the locations of schema components, so error
        // messages can point to the original schema document.
        schemaBuilder.setSystemId(source.getSystemId());
        schemaBuilder.setNodeFactory(nodeFactory);
        schemaBuilder.setLineNumbering(true);

        // Whitespace text nodes are stripped from all elements, because whitespace between schema
        // elements has no meaning. Events pass through comment stripping, then version-control
        // filtering, then whitespace stripping, before they reach the builder.
        Stripper stripper = new Stripper(AllElementsSpaceStrippingRule.getInstance(), schemaBuilder);
        VersionControlFilter vcFilter = new VersionControlFilter(compiler, stripper);
        CommentStripper commentStripper = new CommentStripper(vcFilter);

        if (source instanceof NodeInfo) {
            String base = ((NodeInfo) source).getBaseURI();
            // For a node source the base URI can differ from the system id, for example in an
            // included module, and relative schemaLocations must resolve against the base.
            if (!base.equals(source.getSystemId())) {
                // propagate the base of the included module into the schema document
                schemaBuilder.setSystemId(base);
            }
            LocationCopier copier = new LocationCopier(((NodeInfo) source).getNodeKind() == Type.DOCUMENT, base);
            pipe.setCopyInformee(CSharp.methodRef((Function<NodeInfo, Object>) copier::notifyElementNode));
        }

        TinyBuilder scmBuilder = new TinyBuilder(pipe);
        scmBuilder.setSystemId(source.getSystemId());
        // The valve sends events to the schema tree builder unless the document element is in the
        // SCM namespace, in which case it diverts them to scmBuilder; wasDiverted tells the two
        // cases apart after parsing.
        Valve valve = new Valve(NamespaceUri.SCM, commentStripper, scmBuilder);

        // Parse the schema document
        Configuration config = pipe.getConfiguration();
        ParseOptions options = config.getParseOptions();
        options = options.withSchemaValidationMode(3)
                .withErrorReporter(compiler.getErrorReporter());

        TreeInfo tree = null;
        try {

            commentStripper.setPipelineConfiguration(pipe);
            sendSchemaSource(source, compiler, pipe, valve, config, options);
            if (valve.wasDiverted()) {
                tree = scmBuilder.getTree();
            } else {
                tree = schemaBuilder.getCurrentRoot().getTreeInfo();
            }
            // The builder is reset only after its root has been taken, so the tree that was built
            // stays reachable through tree.
            schemaBuilder.reset();

        } catch (XPathException err) {

            Throwable cause = err.getException();
            if (cause != null) {
                // A SchemaException raised inside a parser callback arrives wrapped in a
                // SAXParseException, so it is unwrapped and rethrown as the original schema error.
                if (isSAXException(cause)) {
                    SAXParseException spe = (SAXParseException) cause;
                    cause = spe.getException();
                    if (cause != null) {
                        if (cause instanceof SchemaException) {
                            throw (SchemaException) cause;
                        }
                        if (cause instanceof RuntimeException) {
                            cause.printStackTrace();
                        }
                        throw new SchemaException(cause);
                    } else {
                        throw new SchemaException("Failed to parse schema document");
                    }
                } else if (cause instanceof SchemaException) {
                    throw (SchemaException) cause;
                } else {
                    throw new SchemaException(cause);
                }

            } else {
                throw new SchemaException(err);
            }
        } finally {
            // This runs on both success and failure, so a stream the Source owns is closed
            // whenever the options ask for it.
            if (options.isPleaseCloseAfterUse()) {
                ParseOptions.close(source);
            }
        }

        // The document we have read becomes a schema document
        NodeInfo doc = tree.getRootNode();
        // A tree with no element child, such as a document with only comments or whitespace,
        // cannot be a schema document.
        if (doc.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next() == null) {
            throw new SchemaException("Schema document is empty or absent");
        }

        return new SchemaDocument(tree);
    }

    private static boolean isSAXException(Throwable e) {
        return e instanceof SAXParseException;
    }

    private static void sendSchemaSource(Source source, SchemaCompiler compiler, PipelineConfiguration pipe, Valve valve, Configuration config, ParseOptions options) throws XPathException {
        // The style parser is used only on Java when the caller has set no XMLReader and the
        // source is not already a tree, so a reader chosen by the caller is never replaced.
        if (Version.platform.isJava() && options.getXMLReader() == null && options.getXMLReaderMaker() == null
                && !(source instanceof NodeInfo)
                && !(source instanceof DOMSource)) {
            // Parse with the configuration's style parser
            setupSourceWithReader(source, compiler, valve, config, options);
        } else if (// an element node supplied explicitly
                (source instanceof NodeInfo && (((NodeInfo)source).getNodeKind() == Type.ELEMENT))
                ||
                        // Or a DOM element node
                        (source instanceof DOMSource && ((DOMSource)source).getNode().getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
                ) {
            // Copy the element into a separate tree under a new document node
            TinyBuilder temp = new TinyBuilder(pipe);
            temp.setSystemId(source.getSystemId());
            temp.open();
            temp.startDocument(0);
            Sender.send(source, temp, options);
            temp.endDocument();
            temp.close();
            // The valve and the builders downstream expect a document node, so an element supplied
            // on its own is first wrapped in a document of its own.
            Sender.send(temp.getCurrentRoot().asActiveSource(), valve, options);
        } else {
            Sender.send(source, valve, options);
        }
    }

    /**
     * Send the source schema document to the valve, parsing it with the configuration's
     * style parser.
     * @param source The input source
     * @param compiler The schema compiler
     * @param valve  The valve to transfer the input source to the destination
     * @param config The Saxon configuration
     * @param options The parsing options to be used
     * @throws XPathException if parsing fails
     */

    public static void setupSourceWithReader(Source source, SchemaCompiler compiler, Valve valve, Configuration config, ParseOptions options) throws XPathException {
        // Parse the schema document
        XMLReader parser = config.getStyleParser();
        // The shared style parser is lent out and handed back only after a successful send; if
        // send throws, it is not returned to the configuration.
        options = options.withXMLReader(parser)
                .withDTDValidationMode(4);
        // An entity resolver already set on the parser takes priority over the one in the parse
        // options.
        if (options.getEntityResolver() != null && parser.getEntityResolver() == null) {
            parser.setEntityResolver(options.getEntityResolver());
        }
        if (compiler.getErrorReporter() instanceof SchemaFactoryImpl.ErrorReporterWrappingErrorHandler) {
            // wraps the application's ErrorHandler (if any) supplied to the SchemaFactory
            parser.setErrorHandler(((SchemaFactoryImpl.ErrorReporterWrappingErrorHandler)compiler.getErrorReporter()).getErrorHandler());
        }

        Sender.send(source, valve, options);
        config.reuseStyleParser(parser);
    }
}
