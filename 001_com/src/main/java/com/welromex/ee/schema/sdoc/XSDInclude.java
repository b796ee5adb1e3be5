/*
 * Handles an xs:include. It resolves @schemaLocation against the element's base URI and reuses a
 * schema document that the compiler already holds for that location and the including document's
 * target namespace. Otherwise it reads the document through SchemaReader and registers it with the
 * compiler through markAsRead. The resulting PreparedSchema is kept for getIncludedSchema. A
 * missing document gives a warning and an empty SingleNamespaceSchema in the null namespace; other
 * read failures are reported and rethrown.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:include elements in a schema document. <br>
 */

public class XSDInclude extends AnnotationParent {

    private PreparedSchema includedSchema;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        final String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);

        processId();
        
        String schemaLocation = atts.getValue(NamespaceUri.NULL, "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            return;
        }


        SchemaCompiler compiler = getXSDSchema().getSchemaCompiler();
        String documentBase = getBaseURI();

        // See if the schema document has been included in a different module

        try {
            java.net.URI uri = ResolveURI.makeAbsolute(schemaLocation, documentBase);
            String location = uri.toString();
            // A hit reuses that document's schema and skips reading. An unparseable URI falls
            // through to a normal read.
            XSDSchema existing = compiler.getExistingSchemaDocument(location, getXSDSchema().getTargetNamespace());
            if (existing != null) {
                includedSchema = existing.getSchema();
                return;
            }
        } catch (URISyntaxException e) {
            // no-op
        }

        // If it has not already been included, then parse the new document.
        // Otherwise we will get infinite recursion for a schema that includes itself.

        Source source = null;
        try {
            source = SchemaReader.getSource(
                    getBaseURI(), schemaLocation, compiler, null);
        } catch (SchemaException e) {
            // With a file-not-found cause this only warns and source stays null, so the null
            // branch below also runs. Any other cause is rethrown.
            handleSchemaException(schemaLocation, e);
        }

        if (source == null) {
            warning("Failed to locate included schema document " + schemaLocation);
            includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), NamespaceUri.NULL);
        } else if (compiler.isBeingRead(source.getSystemId())) {
            warning ("Module " + source.getSystemId() + " includes itself recursively");
        } else {
            try {
                PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
                SchemaDocument inc = SchemaReader.read(source, compiler, pipe, this);
                XSDSchema includedXSDSchema = inc.getXSDSchema();
                includedXSDSchema.setReferrer(this);
                includedSchema = includedXSDSchema.getSchema();
                // Registering the document after a successful read lets later lookups for this
                // system ID find it.
                compiler.markAsRead(source.getSystemId(), includedXSDSchema);

            } catch (SchemaException e) {
                handleSchemaException(schemaLocation, e);
            }

        }
    }

    private void handleSchemaException(String schemaLocation, SchemaException e) throws SchemaException {
        Throwable cause = e.getException();
        if (isFileNotFoundException(cause)) {
            String warn1 = "Included schema document " + schemaLocation +
                    " cannot be located";
            warning(warn1 + ": " + cause.getClass().getName() + " (" + cause.getMessage() + ')');
            includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), NamespaceUri.NULL);
            return;
        } else {
            error("Failed to process included schema document " + schemaLocation);
            throw e;
        }
    }

    // Check for a file-not-found exception
    public static boolean isFileNotFoundException(Throwable cause) {
        // Any IOException cause counts as not found, not only FileNotFoundException; XSDImport
        // uses the same test.
        return cause instanceof IOException;
    }

    public PreparedSchema getIncludedSchema() {
        return includedSchema;
    }
}
