/*
 * Handles an xs:redefine. prepareAttributes reads the referenced schema document into
 * externalSchema; when the document cannot be found, it substitutes an empty no-namespace schema
 * and issues a warning. validate checks that the children are only annotations, named model
 * groups, attribute groups and types, with no name repeated within a kind, then copies
 * externalSchema into a fresh redefinedSchema. postValidate copies that redefined schema into the
 * containing schema, so the phases must run in that order.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.util.HashSet;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Represents an xs:redefine declaration in the schema
 */

public class XSDRedefine extends SchemaElement {

    /**
     * Built by validate as a copy of externalSchema; null until then, and it stays null if
     * externalSchema is null.
     */
    private SingleNamespaceSchema redefinedSchema;
    /**
     * Either the loaded document's schema or an empty no-namespace schema when the target is
     * missing. It is null after a recursion or already-loaded error, which makes validate do
     * nothing.
     */
    private SingleNamespaceSchema externalSchema;
    /**
     * Set only when the document was read; stays null for the empty substitute schema.
     */
    private String externalSchemaDocumentURI;


    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();

        String schemaLocation = atts.getValue(NamespaceUri.NULL, "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            // Unlike xs:override, a missing schemaLocation abandons processing by throwing instead
            // of returning.
            throw new SchemaException("Processing abandoned");
        }

        String documentBase = getBaseURI();

        /**
         * [Definition:] A schema document S1 is redefined by an xs:redefine element in schema
         * document S2 if the schemaLocation attribute of the xs:redefine element resolves to S1.
         */

        PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
        SchemaCompiler compiler = getXSDSchema().getSchemaCompiler();

        Source source = null;
        try {
            source = SchemaReader.getSource(documentBase, schemaLocation, compiler, null);
        } catch (SchemaException e) {
            // A file-not-found failure leaves source null, so the branch below also applies; other
            // failures are rethrown from handleSchemaException.
            handleSchemaException(schemaLocation, e);
        }
        if (source == null) {
            warning("Failed to locate redefined schema document " + schemaLocation);
            externalSchema = new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), NamespaceUri.NULL);
        }

        // Report an error if the schema document is already being read: avoids dependency loops.

        if (source != null) {
            // Unlike xs:override, the loop check uses the plain system ID. A document whose system
            // ID is already marked as being read is reported as recursive inclusion rather than
            // skipped.
            if (compiler.isBeingRead(source.getSystemId())) {
                error("The schema document " + source.getSystemId() + " includes or redefines itself recursively");
                return;
            }

            if (compiler.getExistingSchemaDocument(source.getSystemId(), getXSDSchema().getTargetNamespace()) != null) {
                error("Saxon can't handle redefinition of a schema document that has already been loaded by a different route");
                return;
            }

            try {
                // SchemaReader.read is given this element, and the resulting schema and system ID
                // are kept for validate and getExternalSchemaDocumentURI.
                SchemaDocument schemaDoc =
                        SchemaReader.read(source, compiler, pipe, this);

                XSDSchema redefined = schemaDoc.getXSDSchema();
                externalSchema = redefined.getSchema();
                externalSchemaDocumentURI = redefined.getSystemId();

            } catch (SchemaException e) {
                handleSchemaException(schemaLocation, e);
            }
        }
    }

    /**
     * Both reading steps use this method. XSDInclude.isFileNotFoundException decides whether the
     * failure becomes a warning with an empty no-namespace substitute or is rethrown unchanged.
     */
    private void handleSchemaException(String schemaLocation, SchemaException e) throws SchemaException {
        Throwable cause = e.getException();
        if (XSDInclude.isFileNotFoundException(cause)) {
            warning("Failed to locate redefined schema document " + schemaLocation);
            externalSchema = new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), NamespaceUri.NULL);
        } else {
            throw e;
        }
    }

    /**
     * Get the result of performing the redefinition
     * @return the redefined schema
     */

    public SingleNamespaceSchema getRedefinedSchema() {
        return redefinedSchema;
    }

    /**
     * Get the schema document named in the xs:redefine declaration
     * @return the document being redefined
     */

    public SingleNamespaceSchema getExternalSchema() {
        return externalSchema;
    }

    /**
     * Get the URI of the schema document being redefined
     * @return the URI of the schema being redefined
     */

    public String getExternalSchemaDocumentURI() {
        return externalSchemaDocumentURI;
    }

    /**
     * Validate this declaration
     *
     * @param compiler The schema compiler
     * @throws SchemaException if the definition is invalid.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (externalSchema == null) {
            return;
        }
        // Only types, attribute groups and model groups are tracked. Complex and simple types
        // share a set, so one name used for both is a repeat; unnamed children are not counted.
        HashSet<String> redefinedTypes = new HashSet<String>();
        HashSet<String> redefinedAttributeGroups = new HashSet<String>();
        HashSet<String> redefinedModelGroups = new HashSet<String>();

        for (NodeInfo node : children()) {
            int fp = node.getFingerprint();
            switch (fp) {
                case 578: // xs:annotation
                    break;
                case 596: // xs:group
                    String modelGroupName = node.getAttributeValue(NamespaceUri.NULL, "name");
                    if (modelGroupName != null) {
                        if (!redefinedModelGroups.add(modelGroupName)) {
                            error("Attempting to redefine the same named model group more than once");
                        }
                    }
                    break;
                case 585: // xs:attributeGroup
                    String attributeGroupName = node.getAttributeValue(NamespaceUri.NULL, "name");
                    if (attributeGroupName != null) {
                        if (!redefinedAttributeGroups.add(attributeGroupName)) {
                            error("Attempting to redefine the same attribute group more than once");
                        }
                    }
                    break;
                case 588: // xs:complexType
                case 621: // xs:simpleType
                    String typeName = node.getAttributeValue(NamespaceUri.NULL, "name");
                    if (typeName != null) {
                        if (!redefinedTypes.add(typeName)) {
                            error("Attempting to redefine the same type more than once");
                        }
                    }
                    break;
                default:
                    // Elements, attributes and notations, which xs:override accepts, fall here and
                    // are reported as illegal.
                    illegalElement(node);
                    break;
            }
        }
        // The copy is made after the checks even when errors were reported, using the external
        // schema's configuration and target namespace.
        redefinedSchema = new SingleNamespaceSchema(externalSchema.getConfiguration(), externalSchema.getTargetNamespace());
        externalSchema.copyTo(redefinedSchema, compiler);
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (redefinedSchema != null) {
        	// Does nothing when validate returned early, since redefinedSchema is then still null.
        	redefinedSchema.copyTo(getSchema(), compiler);
        }
    }

}
