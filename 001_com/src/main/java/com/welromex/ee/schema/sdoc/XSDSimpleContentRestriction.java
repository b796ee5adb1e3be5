package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;

import java.util.Arrays;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:restriction elements within xs:simpleContent in schema documents. Besides
 * restricting the containing complex type, the element defines the simple type of its content:
 * an anonymous {@link SimpleTypeDefinition} whose base is the simple content of the base type
 * (or an inline xs:simpleType) and whose facets are the facet children of the restriction.
 */

public class XSDSimpleContentRestriction extends SchemaElement {

    /**
     * Set by prepareAttributes; stays null when the containing complex type cannot be found, and
     * postValidate then does nothing.
     */
    private UserComplexType complexType = null;
    private SimpleTypeDefinition contentType = null;

    @Override
    protected void prepareAttributes() throws SchemaException {
        try {
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }
        // The type is marked as a restriction before the attributes are checked, so it is marked
        // even when they are in error.
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);

        AttributeMap atts = attributes();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);
        processId();

        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();

        // The simple type of the content is created whether or not any facets follow, so that the
        // complex type always has a content type of its own.
        contentType = new SimpleTypeDefinition(config);
        contentType.setLocator(this);
        contentType.setSchemaDocumentURI(getSystemId());
        contentType.setIsSimpleContent(true);
        contentType.setDerivationMethodName("restriction");
        // The content type is anonymous; its name and fingerprint are allocated here.
        NodeName nc = allocateAnonymousTypeCode();
        contentType.setTypeName(nc.getStructuredQName(), nc.getFingerprint());

        String base = atts.getValue(NamespaceUri.NULL, "base");
        if (base != null) {
            int baseFingerprint;
            try {
                baseFingerprint = getFingerprint(base, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");
            complexType.setBaseTypeReference(new TypeReference(baseFingerprint, config, this));
            // A separate reference for the content type: while it is fixed up, a complex base
            // is replaced by the simple content type of that base.
            contentType.setBaseTypeReference(new TypeReference(baseFingerprint, config, this));
        } else {
            // With no base attribute, the content type gets a base only if an inline simple type
            // supplies one in postValidate.
            missingAttribute("base");
        }

        TypeReference contentRef = new TypeReference(contentType.getFingerprint(), config, this);
        // The target is set directly, so this reference never has to be resolved through the
        // anonymous name.
        contentRef.setTarget(contentType);
        complexType.setSimpleContentTypeReference(contentRef);
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Elements in other namespaces may appear among the facets; they are ignored.
        checkContentModel(stateTerms, stateTargets, true);
    }

    /**
     * The facet elements, as for a restriction within xs:simpleType; -1 stands for an element in
     * a namespace other than the XSD namespace.
     */
    private static final int[] facetTerms = {
            531, 592, 595, 601, 603, 604, 605, 606, 607, 608, 609, 610, 614, 622, 623, 583, 626,
            278, 279, 277, -1
    };

    /**
     * The attribute declarations and the elements that follow them: xs:attribute,
     * xs:attributeGroup, xs:anyAttribute and xs:assert, leading to states 4, 4, 5 and 6.
     */
    private static final int[] attributeTerms = {584, 585, 580, 582};
    private static final int[] attributeTargets = {4, 4, 5, 6};

    /**
     * State 0 is the start, state 1 follows an annotation, state 2 follows an inline simpleType,
     * state 3 follows a facet, state 4 follows an attribute or attribute group, state 5 follows
     * anyAttribute and state 6 follows an assert.
     */
    private static final int[] state0terms = concat(new int[]{578, 621}, facetTerms, attributeTerms);
    /**
     * Each terms array is parallel to its targets array, and they must stay the same length. State
     * 0 has 2 + 21 + 4 = 27 entries, and every facet, including the -1 entry for foreign elements,
     * leads to state 3.
     */
    private static final int[] state0targets = concat(new int[]{1, 2}, fill(facetTerms.length, 3), attributeTargets);
    private static final int[] state1terms = concat(new int[]{621}, facetTerms, attributeTerms);
    private static final int[] state1targets = concat(new int[]{2}, fill(facetTerms.length, 3), attributeTargets);
    /**
     * The entries that lead to states 1 and 2 are absent from here on, so an inline simple type
     * may appear only at the start or after an annotation.
     */
    private static final int[] state2terms = concat(facetTerms, attributeTerms);
    private static final int[] state2targets = concat(fill(facetTerms.length, 3), attributeTargets);
    /**
     * Facets may repeat, so state 3 accepts exactly what state 2 accepts.
     */
    private static final int[] state3terms = state2terms;
    private static final int[] state3targets = state2targets;
    private static final int[] state4terms = attributeTerms;
    private static final int[] state4targets = attributeTargets;
    /**
     * After anyAttribute, only asserts may follow.
     */
    private static final int[] state5terms = {582};
    private static final int[] state5targets = {6};
    private static final int[] state6terms = {582};
    private static final int[] state6targets = {6};

    /**
     * The position in these arrays is the state number used by the targets.
     */
    private static final int[][] stateTerms = {
            state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms
    };
    private static final int[][] stateTargets = {
            state0targets, state1targets, state2targets, state3targets, state4targets, state5targets, state6targets
    };

    private static int[] concat(int[]... parts) {
        int length = 0;
        for (int[] part : parts) {
            length += part.length;
        }
        int[] result = new int[length];
        int pos = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, result, pos, part.length);
            pos += part.length;
        }
        return result;
    }

    private static int[] fill(int length, int value) {
        int[] result = new int[length];
        Arrays.fill(result, value);
        return result;
    }

    @Override
    protected boolean isFinalState(int state) {
        // All children are optional
        return true;
    }

    public ComplexType getComplexType() {
        return complexType;
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (complexType == null) {
            return;
        }
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                // The child that leads to state 1 in the content model, an annotation, contributes
                // nothing to the types.
                case 578:
                    break;
                case 621: {
                    // An inline simple type becomes the base of the content type
                    SimpleTypeDefinition inline = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(inline.getFingerprint(),
                            (EnterpriseConfiguration) getConfiguration(), child);
                    ref.setTarget(inline);
                    // This replaces any base set from the base attribute in prepareAttributes,
                    // since children are processed after it.
                    contentType.setBaseTypeReference(ref);
                    break;
                }
                case 584:
                    AttributeUse attrDecl = ((XSDAttribute) child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;
                case 585:
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup) child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                case 580:
                    AttributeWildcard wildcard = ((XSDAnyAttribute) child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;
                case 582:
                    Assertion assertion = ((XSDAssert) child).getAssertion();
                    complexType.addAssertion(assertion);
                    break;
                default:
                    // The remaining children are facets or elements in other namespaces. A child
                    // for which makeFacet gives null adds nothing.
                    Facet facet = XSDSimpleTypeRestriction.makeFacet(child);
                    if (facet != null) {
                        contentType.addFacet(facet);
                    }
                    break;
            }
        }
    }
}
