package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Version;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:import elements in a schema document. <br>
 */

public class XSDImport extends AnnotationParent {

    /**
     * Remains null when the import has neither attribute, when the document is being read already,
     * when the namespace is skipped by status, or when no document is found for a namespace-only
     * import.
     */
    private PreparedSchema importedSchema;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        final String[] allowed = {"id", "namespace", "schemaLocation"};
        allowAttributes(atts, allowed);

        processId();

        String schemaLocation = atts.getValue(NamespaceUri.NULL, "schemaLocation");
        String namespace = atts.getValue(NamespaceUri.NULL, "namespace");

        // An import with neither attribute only grants permission to refer to no-namespace
        // components and loads nothing.
        if (schemaLocation == null && namespace == null) {
            // we do nothing
            return;
        }

        // NamespaceUri.of is handed null when @namespace is absent, so later equality checks
        // depend on what it yields for null.
        NamespaceUri targetNamespace = NamespaceUri.of(namespace);

        final XSDSchema thisSchemaDocument = getXSDSchema();

        // Find the configuration
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();

        // See if the schema has been encountered in another module, to avoid processing
        // it twice

        SchemaCompiler compiler = thisSchemaDocument.getSchemaCompiler();
        String documentBase = getBaseURI();

        if (schemaLocation != null) {
            try {
                // Documents already loaded are found by absolute URI and namespace, so the same
                // file reached from two modules is built only once.
                java.net.URI uri = ResolveURI.makeAbsolute(schemaLocation, documentBase);
                String location = uri.toString();
                XSDSchema existing = compiler.getExistingSchemaDocument(location, targetNamespace);
                if (existing != null) {
                    importedSchema = existing.getSchema();
                    return;
                }
            } catch (URISyntaxException e) {
                // ignore: the document is read in the usual way
            }
        }

        // see if we're being asked to import the built-in XML namespace with no schemaLocation
        // or with the standard xml.xsd location. If so, use the built-in schema for it
        // unless it is already available.

        if (targetNamespace.equals(NamespaceUri.XML) && (schemaLocation == null
                || schemaLocation.equals("http://www.w3.org/2001/xml.xsd")
                || schemaLocation.equals("http://www.w3.org/2001/03/xml.xsd"))) {
            // Status 3 is the one the later check treats as components already available; anything
            // else takes the built-in XML-namespace schema.
            if (config.getNamespaceStatus(targetNamespace) != 3) {
                importedSchema = XMLNamespaceSchema.buildSchema(config);
                config.addSchema(importedSchema);
            }
            return;
        }

        // the imported namespace must differ from the target namespace of the importing schema

        if (targetNamespace.equals(thisSchemaDocument.getTargetNamespace())) {
            error("The namespace attribute in the xs:import element cannot be the same " +
                                  "as the targetNamespace of the containing schema");
            return;
        }

        // Now process the imported schema

        Source source = null;
        if (schemaLocation != null) {
            try {
                source = SchemaReader.getSource(documentBase, schemaLocation, compiler, targetNamespace);
            } catch (SchemaException e) {
                processSchemaException(schemaLocation, namespace, e);
                return;
            }
        }

        // A document still being read in this compilation is an import cycle; returning here stops
        // endless recursion.
        if (source != null && compiler.isBeingRead(source.getSystemId())) {
            // Import already being processed in this compilation
            return;
        }
        
        int status = config.getNamespaceStatus(targetNamespace);
        // Status 2 is handled as components currently being loaded, 4 as skipped silently, 3 as
        // already available.
        if (status == 2) {

            // components for this namespace are already being processed: the document is
            // read only if multipleSchemaImports is set

            if (source == null || (!compiler.isBeingRead(source.getSystemId())
                    && !config.getBooleanProperty(Feature.MULTIPLE_SCHEMA_IMPORTS))) {
                if (schemaLocation != null) {
                    String message = "The schema document at " + schemaLocation +
                            " is not being read because schema components for this namespace are already being processed";
                    if (!"http://www.w3.org/XML/1998/namespace".equals(namespace)) {
                        // The advice is dropped for the XML namespace because a built-in schema
                        // normally serves that namespace.
                        message += ". To force the schema document to be read, set --multipleSchemaImports:on";
                    }
                    warning(message);
                }
                return;
            }
        } else if (status == 4) {
            return;
        } else if (status == 3) {

            // components for this namespace are already available
            if (!(config.getBooleanProperty(Feature.MULTIPLE_SCHEMA_IMPORTS))) {
                if (schemaLocation != null) {
                    String message =
                            "The schema document at " + schemaLocation + " is not being read because " +
                                    "schema components for this namespace are already available";
                    if (!targetNamespace.equals(NamespaceUri.XML)) {
                        message += ". To force the schema document to be read, set --multipleSchemaImports:on";
                    }
                    warning(message);
                }
                return;
            }
        }

        if (source == null && schemaLocation != null) {
            warning("Failed to locate imported schema document: " + schemaLocation);
            // An unlocatable import yields an empty schema for the namespace, so compilation goes
            // on with a warning rather than failing.
            importedSchema = new SingleNamespaceSchema(
                    (EnterpriseConfiguration) getConfiguration(), targetNamespace);
            return;
        }
        // With no schemaLocation, namespace must be non-null, as the both-null case already
        // returned.
        if (schemaLocation == null) {

            // see if we're trying to import the namespace of XSI. If so, we use the
            // built-in schema for the XSI namespace.

            if (namespace.equals("http://www.w3.org/2001/XMLSchema-instance")) {
                importedSchema = XSINamespaceSchema.buildSchema(config);
                config.addSchema(importedSchema);
                return;
            }

            // see if we're trying to import the Xpath-functions NS. If so, and it is not
            // already available, we load the schema document for it from resources.

            if (targetNamespace.equals(NamespaceUri.FN)) {
                if (!config.isSchemaAvailable(NamespaceUri.FN)) {
                    List<String> messages = new ArrayList<>();
                    // The resource stream may be null if not found; the messages list collects any
                    // diagnostics from the lookup.
                    InputStream in = Version.platform.locateResource("xpath-functions.xsd", messages);
                    if (config.isTiming()) {
                        config.getLogger().info("Loading schema from resources for: http://www.w3.org/2005/xpath-functions");
                    }
                    source = new StreamSource(in, "http://www.w3.org/2005/xpath-functions.scm");
                }
            } else {
                SchemaURIResolver resolver = compiler.getSchemaURIResolver();
                if (resolver != null) {
                    try {
                        // The empty array says no location hints exist, so the resolver picks a
                        // document from the namespace alone.
                        Source[] sources = resolver.resolve(namespace, getBaseURI(), new String[0]);
                        if (sources == null || sources.length == 0) {
                            warning("Cannot locate a schema document for namespace " + namespace);
                            importedSchema = new SingleNamespaceSchema(
                                    (EnterpriseConfiguration) getConfiguration(), targetNamespace);
                            return;
                        }
                        if (sources.length > 1) {
                            // After this error source stays null, so the import is skipped below.
                            error("SchemaURIResolver returned more than one schema document");
                        } else {
                            source = sources[0];
                        }
                    } catch (XPathException err) {
                        throw new SchemaException(err);
                    }
                }
            }
        }

        // A namespace-only import with no document to read (no resolver, or the functions
        // namespace already available) loads nothing.
        if (source == null) {
            return;
        }

        SchemaDocument importee = null;
        boolean valid = false;
        try {
            PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
            importee = SchemaReader.read(source, compiler, pipe, null);
            XSDSchema s = importee.getXSDSchema();
            int errors = importee.getXSDSchema().getErrorCount();
            importedSchema = s.getSchema();
            valid = (errors == 0);
        } catch (SchemaException e) {
            processSchemaException(schemaLocation, namespace, e);
            return;
        }

        // Any schema already registered for this namespace is dropped before the freshly read one
        // is added at the end.
        config.removeSchema(targetNamespace);

        if (!valid) {
            // Thrown after the removal, so an invalid import leaves no schema for this namespace
            // registered.
            throw new SchemaException("Imported schema is invalid");
        }

        NamespaceUri importedNamespace = importee.getTargetNamespace();
        if (thisSchemaDocument.getTargetNamespace().equals(importedNamespace)) {
            error("The targetNamespace of the imported schema must not be the same as " +
                          "the targetNamespace of the importing schema");
            return;
        } else if (!targetNamespace.equals(importedNamespace)) {
            error("The namespace attribute in xs:import differs from the targetNamespace of the imported schema");
            return;

        }


        config.addSchema(importedSchema);

    }

    /**
     * A missing file only warns and stands in an empty schema; other failures report an error but
     * also carry on with an empty schema rather than rethrowing.
     */
    private void processSchemaException(String schemaLocation, String namespace, SchemaException e)
            throws SchemaException {
        Throwable cause = e.getException();
        if (XSDInclude.isFileNotFoundException(cause)) {
            String warn1 = "Imported schema document " + schemaLocation +
                    " cannot be located";
            warning(warn1 + ": " + cause.getClass().getName() + " (" + cause.getMessage() + ')');
            importedSchema = new SingleNamespaceSchema(
                    (EnterpriseConfiguration) getConfiguration(), getTargetNamespace());
            return;
        } else {
            String err = "Failed to process imported schema document: " + e.getMessage();
            error(err);
            importedSchema = new SingleNamespaceSchema(
                    (EnterpriseConfiguration) getConfiguration(), getTargetNamespace());
            return;
        }
    }

    public PreparedSchema getImportedSchema() {
        return importedSchema;
    }

    /*@NotNull*/
    public NamespaceUri getTargetNamespace() {
        // A missing @namespace means the no-namespace URI, never null.
        String uri = attributes().getValue(NamespaceUri.NULL, "namespace");
        if (uri == null) {
            return NamespaceUri.NULL;
        }
        return NamespaceUri.of(uri);
    }
}
