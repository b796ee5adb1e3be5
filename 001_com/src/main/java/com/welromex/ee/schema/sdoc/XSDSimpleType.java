package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserDefinedType;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * Handler for xs:simpleType elements in a schema document. The element builds a
 * {@link SimpleTypeDefinition}; its xs:restriction, xs:list or xs:union child supplies the
 * variety, the base type and the facets.
 */

public class XSDSimpleType extends SchemaElement {

    /**
     * Created in prepareAttributes; stays null if the containing schema cannot be found.
     */
    private SimpleTypeDefinition simpleType = null;
    private boolean isRedefinition;

    public XSDSimpleType() {
    }

    /**
     * Process the attributes of this element
     *
     * @throws SchemaException on detecting a schema error
     */

    @Override
    protected void prepareAttributes() throws SchemaException {

        // The definition is created unconditionally here, so afterwards getSimpleTypeDefinition
        // does not throw for this element.
        PreparedSchema schema = getSchema();
        // The definition is created before the attributes are examined, so that the child
        // xs:restriction, xs:list or xs:union always finds it through getContainingSimpleType().
        simpleType = new SimpleTypeDefinition(schema.getConfiguration());
        simpleType.setLocator(this);
        simpleType.setSchemaDocumentURI(getSystemId());
        // Recorded once here; validate and postValidate both rely on it to apply the redefinition
        // rules.
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeMap atts = attributes();
        // A top-level type must have a name and may carry final; a local type allows only id.
        if (isTopLevel()) {
            String[] allowed = {"final", "id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"id"};
            allowAttributes(atts, allowed);
        }

        processId();

        // Leading and trailing whitespace is trimmed, so " t " and "t" name the same type.
        String attValue = Whitespace.trim(atts.getValue(NamespaceUri.NULL, "name"));
        if (attValue != null) {
            StructuredQName typeName;
            try {
                typeName = getComponentName(attValue, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                // After a bad name the definition still gets a placeholder name, so processing can
                // go on and report further errors.
                typeName = StandardNames.SQ_XS_INVALID_NAME;
                error(err.getMessage());
            }
            int fp = getNamePool().allocateFingerprint(typeName.getNamespaceUri(), typeName.getLocalPart());
            // Duplicate names are detected when the containing xs:schema registers the type.
            simpleType.setTypeName(typeName, fp);
        } else {
            // With no name attribute, the type gets a generated anonymous name and fingerprint.
            NodeName nc = allocateAnonymousTypeCode();
            simpleType.setTypeName(nc.getStructuredQName(), nc.getFingerprint());
        }

        String finalVal = atts.getValue(NamespaceUri.NULL, "final");
        if (finalVal == null) {
            // Without a final attribute, the finalDefault of the enclosing xs:schema applies.
            simpleType.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            // restriction, extension, union and list
            int f = parseFinalOrBlock("final", finalVal, 15);
            simpleType.setFinalProhibitions(f);
        }
    }

    /**
     * Get the SimpleTypeDefinition that corresponds to this xs:simpleType element
     *
     * @return the simple type definition
     * @throws SchemaException if no definition is available, because the attributes of this
     *                         element could not be processed
     */

    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        if (simpleType == null) {
            throw new SchemaException("No simple type definition is available for this " +
                    Err.wrap(getDisplayName(), Err.ELEMENT) + " element");
        }
        return simpleType;
    }

    /**
     * Validate this element: an optional xs:annotation followed by exactly one of
     * xs:restriction, xs:list or xs:union
     *
     * @param compiler the schema compiler
     * @throws SchemaException if a schema error is found
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The content model is checked first; the redefinition check below only adds to its
        // errors.
        checkContentModel(stateTerms, stateTargets, false);
        if (isRedefinition) {
            for (NodeInfo child : children()) {
                int fp = child.getFingerprint();
                // Under xs:redefine, a list or union child is reported for each such child. The
                // loop does not stop there.
                if (fp == 602 || fp == 624) {
                    error("A redefined simple type must be derived by restriction");
                }
            }
        }
    }

    // Content model transition tables: 578 xs:annotation, 616 xs:restriction, 602 xs:list,
    // 624 xs:union
    private static final int[] state0terms = {578, 616, 602, 624};
    /**
     * Terms and targets are parallel arrays. State 0 goes to 1 on an annotation and to 2 on any
     * derivation child. State 1 goes to 2 on a derivation child.
     */
    private static final int[] state0targets = {1, 2, 2, 2};
    private static final int[] state1terms = {616, 602, 624};
    private static final int[] state1targets = {2, 2, 2};
    /**
     * State 2 has no transitions, so any child after the derivation child is rejected.
     */
    private static final int[] state2terms = {};
    private static final int[] state2targets = {};

    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    /**
     * Only state 2 accepts: the derivation child is required.
     */
    @Override
    protected boolean isFinalState(int state) {
        return state == 2;
    }

    /**
     * Complete the definition once the children have been processed. For a type within
     * xs:redefine, the old definition of the same name is renamed and becomes the base type.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if a schema error is found
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Only types inside xs:redefine need work here.
        if (simpleType == null || !isRedefinition) {
            return;
        }
        XSDRedefine redefine = (XSDRedefine) getParent();
        PreparedSchema externalSchema = redefine.getExternalSchema();
        PreparedSchema redefinedSchema = redefine.getRedefinedSchema();

        // Base and own fingerprint must match, so the restriction must name this same type as its
        // base.
        if (simpleType.getBaseTypeFingerprint() != simpleType.getFingerprint()) {
            error("A redefined simple type must be based on the type with the same name");
        }
        // Without the redefined schema document there is no old type to rename, so only the base
        // check above applies.
        if (externalSchema == null) {
            return;
        }

        UserDefinedType oldType = (UserDefinedType) externalSchema.getSchemaType(simpleType.getTypeName());
        if (oldType == null) {
            error("Cannot redefine simple type " + Err.wrap(simpleType.getName()) +
                    " because it is not present in the redefined schema");
            return;
        }
        if (oldType.isComplexType()) {
            error("Cannot redefine a complex type " + Err.wrap(simpleType.getName()) + " as a simple type");
            return;
        }
        String externalURI = redefine.getExternalSchemaDocumentURI();
        // A type found in a different document than schemaLocation names gives a warning only;
        // compilation continues.
        if (externalURI != null && !externalURI.equals(oldType.getSchemaDocumentURI())) {
            compiler.warning("The redefined simple type was found, but not in the schema document referenced " +
                            "by the schemaLocation attribute of the containing <xs:redefine> element. This is not " +
                            "allowed by the XSD specification. However, this rule is not currently enforced.",
                    "SXSD1016", this);
        }

        // Each further redefinition of the same type sits one level above the one it replaces.
        simpleType.setRedefinitionLevel(oldType.getRedefinitionLevel() + 1);

        // The old definition is moved aside under a new name, and becomes the base type of
        // the new definition, which takes over the original name.
        NamespaceUri uri = getXSDSchema().getTargetNamespace();
        NamePool pool = getNamePool();
        String localName = pool.getLocalName(simpleType.getFingerprint());
        // The old type gets a new local name. For example, local name "size" with a hash code of
        // 12345 becomes "size_12345".
        String newLocalName = localName + '_' + simpleType.hashCode();
        String prefix = simpleType.getTypeName().getPrefix();
        // The new name is placed in this xs:schema's target namespace.
        int newFingerprint = pool.allocateFingerprint(uri, newLocalName);
        oldType.setTypeName(new StructuredQName(prefix, uri, newLocalName), newFingerprint);

        // The base reference set by the restriction pointed at the shared name. It is replaced by
        // one to the renamed old type.
        TypeReference baseType = new TypeReference(newFingerprint, simpleType.getConfiguration(), this);
        simpleType.setBaseTypeReference(baseType);

        // Both definitions are registered: the old one under its new name, the new one under the
        // original name.
        if (redefinedSchema != null) {
            redefinedSchema.addType(oldType);
            redefinedSchema.addType(simpleType);
        }
    }
}
