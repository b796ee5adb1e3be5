/*
 * Handles an XSD 1.1 xs:override. prepareAttributes loads the referenced schema document and keeps
 * its schema as the original, then runs the compiler's override transformation on it to build a
 * replacement schema. validate checks the element's children, rejecting unknown kinds and any
 * component name given twice within one kind. postValidate raises the redefinition level of each
 * overriding component above the matching original one, then copies the replacement schema into
 * the containing schema. The three phases share originalSchema and replacementSchema; when
 * prepareAttributes leaves either null, the later phases return early.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Notation;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.UserComplexType;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Represents an XSD 1.1 xs:override declaration
 */

public class XSDOverride extends SchemaElement {
    /**
     * Schema of the overridden document as loaded, or after chameleon transformation. It is null
     * if loading stopped early or the namespaces clash, and an empty no-namespace schema if the
     * document could not be found.
     */
    private SingleNamespaceSchema originalSchema;
    private SchemaDocument originalSchemaDocument;
    /**
     * Result of the override transformation; null unless that transformation and its validation
     * completed.
     */
    private SingleNamespaceSchema replacementSchema;


    public XSDOverride() {
    }

    protected void prepareAttributes() throws SchemaException {
        // Only reports the error; processing continues, and validate reports the version problem
        // again and stops.
        if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
            error("The xs:override element requires XSD 1.1 to be enabled");
        }
        AttributeMap atts = attributes();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);

        processId();

        String schemaLocation = atts.getValue(NamespaceUri.NULL, "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            // Leaves both schemas null, so validate and postValidate do nothing further.
            return;
        }
        String documentBase = getBaseURI();
        SchemaCompiler compiler = getXSDSchema().getSchemaCompiler();

        /**
         * [Definition:] A schema document S1 is redefined by an xs:override element in schema
         * document S2 if the schemaLocation attribute of the xs:override element resolves to S1.
         */

        // See if the schema document which does the redefinition has already started reading,
        // if so, ignore this schema document': avoids dependency loops.

        Source source = null;
        // Resolves schemaLocation against this document's base URI. A null source, or one without
        // a system ID, is rejected just below, because the system ID is needed both for the loop
        // key and for the lookup of already loaded documents.
        source = SchemaReader.getSource(documentBase, schemaLocation, compiler, null);

        StringBuilder fsb = new StringBuilder(64);
        if (source == null || source.getSystemId() == null) {
            throw new SchemaException("The xsl:override/@schemaLocation resolves to a source with no known system ID");
        }
        fsb.append(source.getSystemId());
        fsb.append("?referrer=");
        fsb.append(documentBase);
        fsb.append(";index=");
        // The key joins the resolved system ID, the overriding document's base URI and this
        // element's number from Navigator.getNumberSimple. It therefore depends on where the
        // override is written as well as on its target.
        fsb.append(Navigator.getNumberSimple(this, null) + "");

        String key = fsb.toString();

        // A key already marked as being read means this override is reached again while it is
        // still loading. Returning with null schemas breaks the cycle silently instead of
        // reporting an error.
        if (compiler.isBeingRead(key)) {
            replacementSchema = null;
            return;
        } else {
            compiler.setBeingRead(key);
        }

        // A target document already loaded under the same target namespace by another route cannot
        // be overridden, so this is reported and processing of the element stops.
        if (compiler.getExistingSchemaDocument(source.getSystemId(), getXSDSchema().getTargetNamespace()) != null) {
            error("Saxon can't handle overriding of a schema document that has already been loaded by a different route");
            return;
        }

        try {

            PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();

            SchemaDocument schemaDoc =
                    SchemaReader.buildSchemaDocument(source, compiler, pipe, this);

            originalSchemaDocument = schemaDoc;
            originalSchema = schemaDoc.getXSDSchema().getSchema();

            NamespaceUri originalTargetNS = schemaDoc.getXSDSchema().getTargetNamespace();
            // A differing non-empty namespace is reported and originalSchema is cleared. validate
            // and postValidate then skip their work, even if the override transformation below
            // still yields a replacement.
            if (!getSchema().getTargetNamespace().equals(originalTargetNS)) {
                // The following is allowed when the original schema has a blank target namespace
                if (originalTargetNS.isEmpty()) {
                    // Apply a chameleon transformation to the document that sets the target namespace to
                    // the target namespace specified by the schema that performs the inclusion
                    schemaDoc = compiler.doChameleonTransformation(schemaDoc.getDocument().getRootNode(), this);
                    // Both fields are reset to the transformed document, so postValidate looks up
                    // original components in the adopted namespace.
                    originalSchemaDocument = schemaDoc;
                    originalSchema = schemaDoc.getXSDSchema().getSchema();
                    // get a more specific error report if it fails
                    try {
                        XSDSchema overridden = schemaDoc.getXSDSchema();
                        overridden.processAllAttributes();
                        overridden.validateSubtree(compiler);
                    } catch (SchemaException err) {
                        // A failure here is only a warning; the SchemaException is swallowed and
                        // processing goes on to the override transformation.
                        compiler.warning("The target of the xs:override is not a valid schema", "SXSD1017", this);
                    }
                } else {
                    error("The targetNamespace of the overridden schema document differs from that of the overriding schema document");
                    originalSchema = null;
                }
            }

            // The override transformation works on the root of the overridden document,
            // chameleon-transformed or not. The result is processed and validated like a top-level
            // schema document before its schema is taken as the replacement.
            SchemaDocument convertedSchemaDocument = compiler.doOverrideTransformation(schemaDoc.getDocument().getRootNode(), this);
            XSDSchema top = convertedSchemaDocument.getXSDSchema();
            top.processAllAttributes();
            top.validateSubtree(compiler);
            replacementSchema = top.getSchema();
        } catch (SchemaException e) {
            // Only an IOException cause, such as a missing file, is downgraded to a warning; any
            // other schema error propagates.
            Throwable cause = e.getException();
            if (cause instanceof IOException) {
                warning("Failed to locate overridden schema document " + schemaLocation);
                // An empty no-namespace schema makes validate still check the children, while
                // replacementSchema stays null so postValidate copies nothing.
                originalSchema = new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), NamespaceUri.NULL);
            } else {
                throw e;
            }
        }
    }

    /**
     * Get the schema replacing the overridden schema document, following schema transformation and pre-processing
     * @return the replacing schema
     */

    public SingleNamespaceSchema getReplacementSchema() {
        return replacementSchema;
    }

    /**
     * Get the schema being replaced by the overridden schema document
     * @return the schema being replaced
     */

    public SingleNamespaceSchema getOriginalSchema() {
        return originalSchema;
    }

    /**
     * Get the schema document being replaced by the overridden schema document
     * @return the schema document being replaced
     */

    public SchemaDocument getOriginalSchemaDocument() {
        return originalSchemaDocument;
    }

    /**
     * Validate this declaration
     *
     * @param compiler The schema compiler
     * @throws net.sf.saxon.type.SchemaException
     *          if the definition is invalid.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (compiler.getLanguageVersion() == 10) {
            error("xs:override requires XML Schema 1.1 to be enabled");
            return;
        }
        // Null after an early return or a namespace clash in prepareAttributes; the children are
        // then not checked at all.
        if (originalSchema == null) {
            return;
        }
        // Each component kind gets its own name set, and add returning false marks a repeat: two
        // xs:element children both named item give one error. Children without a name attribute
        // are not counted.
        HashSet<String> redefinedTypes = new HashSet<String>();
        HashSet<String> redefinedAttributeGroups = new HashSet<String>();
        HashSet<String> redefinedModelGroups = new HashSet<String>();
        HashSet<String> redefinedElements = new HashSet<String>();
        HashSet<String> redefinedAttributes = new HashSet<String>();
        HashSet<String> redefinedNotations = new HashSet<String>();

        for (NodeInfo node : children()) {
            int fp = node.getFingerprint();
            switch (fp) {
                case 578: // xs:annotation
                    break;
                case 584: // xs:attribute
                    String attributeName = node.getAttributeValue(NamespaceUri.NULL, "name");
                    if (attributeName != null) {
                        if (!redefinedAttributes.add(attributeName)) {
                            error("Attempting to override the same attribute declaration more than once");
                        }
                    }
                    break;
                case 585: // xs:attributeGroup
                    String attributeGroupName = node.getAttributeValue(NamespaceUri.NULL, "name");
                    if (attributeGroupName != null) {
                        if (!redefinedAttributeGroups.add(attributeGroupName)) {
                            error("Attempting to override the same attribute group more than once");
                        }
                    }
                    break;
                // Complex and simple types share one set, so a complexType and a simpleType with
                // the same name count as a repeat.
                case 588: // xs:complexType
                case 621: // xs:simpleType
                    String typeName = node.getAttributeValue(NamespaceUri.NULL, "name");
                    if (typeName != null) {
                        if (!redefinedTypes.add(typeName)) {
                            error("Attempting to override the same type more than once");
                        }
                    }
                    break;
                case 591: // xs:element
                    String elementName = node.getAttributeValue(NamespaceUri.NULL, "name");
                    if (elementName != null) {
                        if (!redefinedElements.add(elementName)) {
                            error("Attempting to override the same element declaration more than once");
                        }
                    }
                    break;
                case 596: // xs:group
                    String modelGroupName = node.getAttributeValue(NamespaceUri.NULL, "name");
                    if (modelGroupName != null) {
                        if (!redefinedModelGroups.add(modelGroupName)) {
                            error("Attempting to override the same named model group more than once");
                        }
                    }
                    break;
                case 611: // xs:notation
                    String notationName = node.getAttributeValue(NamespaceUri.NULL, "name");
                    if (notationName != null) {
                        if (!redefinedNotations.add(notationName)) {
                            error("Attempting to override the same notation declaration more than once");
                        }
                    }
                    break;
                default:
                    // Any child other than the listed declarations and annotations is reported as
                    // illegal.
                    illegalElement(node);
                    break;
            }
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Both must exist: a missing original leaves nothing to compare levels with, and a missing
        // replacement leaves nothing to copy.
        if (originalSchema == null || replacementSchema == null) {
            return;
        }
        // Each overriding component looks up the same-named component in the original schema and
        // takes that component's redefinition level plus one. An original at level 0 makes the
        // override level 1, and one at level 1 would give 2. Components with no match in the
        // original keep their own level.
        for (NodeInfo node : children()) {
            int childfp = node.getFingerprint();
            switch (childfp) {
                case 578: // xs:annotation
                    break;
                case 621: // xs:simpleType
                    SimpleTypeDefinition typeDef;
                    try {
                    	typeDef = ((XSDSimpleType) node).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        // Returning here also skips the copy of the replacement schema into the
                        // containing schema.
                        return;
                    }
                    if (typeDef == null) {
                        break;
                    }
                    SimpleType existing = originalSchema.getSimpleType(typeDef.getTypeName());
                    if (existing != null) {
                    	typeDef.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                    }
                    break;
                case 588: // xs:complexType
                    UserComplexType td2 = ((XSDComplexType) node).getComplexType();
                    if (td2 == null) {
                        break;
                    }
                    SchemaType existing2 = originalSchema.getType(td2.getTypeName());
                    if (existing2 != null) {
                    	td2.setRedefinitionLevel(existing2.getRedefinitionLevel() + 1);
                    }
                    break;
                case 585: // xs:attributeGroup
                    AttributeGroupDecl ag = ((XSDAttributeGroup) node).getAttributeGroupDecl();
                    if (ag == null) {
                        break;
                    }
                    AttributeGroupDecl existingG = originalSchema.getAttributeGroup(ag.getAttributeGroupName());
                    if (existingG != null) {
                        ag.setRedefinitionLevel(existingG.getRedefinitionLevel() + 1);
                    }
                    break;
                case 584: // xs:attribute
                    AttributeDecl attr = ((XSDAttribute) node).getAttributeDeclaration();
                    if (attr == null) {
                        break;
                    }
                    AttributeDecl existingA = originalSchema.getAttributeDecl(attr.getComponentName());
                    if (existingA != null) {
                        attr.setRedefinitionLevel(existingA.getRedefinitionLevel() + 1);
                    }
                    break;
                case 591: // xs:element
                    ElementDecl elem = ((XSDElement) node).getElementDeclaration();
                    if (elem == null) {
                        break;
                    }
                    ElementDecl existingE = originalSchema.getElementDecl(elem.getComponentName());
                    if (existingE != null) {
                        elem.setRedefinitionLevel(existingE.getRedefinitionLevel() + 1);
                    }
                    break;
                case 596: // xs:group
                    ModelGroupDefinition group = ((XSDGroup) node).getGroupDeclaration();
                    if (group == null) {
                        break;
                    }
                    ModelGroupDefinition existingG2 = originalSchema.getGroup(group.getModelGroupName());
                    if (existingG2 != null) {
                        group.setRedefinitionLevel(existingG2.getRedefinitionLevel() + 1);
                    }
                    break;
                case 611: // xs:notation
                    Notation n = ((XSDNotation) node).getNotation();
                    if (n == null) {
                        break;
                    }
                    Notation existingN = originalSchema.getNotation(n.getNotationName());
                    if (existingN != null) {
                    	n.setRedefinitionLevel(existingN.getRedefinitionLevel() + 1);
                    }
                    break;
                default:
                    // this should have been trapped in the validate() method
            }
        }
        if (replacementSchema != null) {
        	// Runs after the level loop; the replacement schema's components are copied into the
        	// schema this xs:override belongs to.
        	replacementSchema.copyTo(getSchema(), compiler);
        }
    }
}
