package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AssertionFacet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.PreprocessFacet;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:restriction elements within xs:simpleType in schema documents
 */

public class XSDSimpleTypeRestriction extends SchemaElement {

    /**
     * The definition built by the containing xs:simpleType; stays null if it cannot be found,
     * and postValidate then does nothing.
     */
    private SimpleTypeDefinition typeDefinition = null;
    private boolean foundBase = false;

    @Override
    protected void prepareAttributes() throws SchemaException {
        // On failure the error is reported and typeDefinition stays null. The attributes are then
        // not checked, and postValidate does nothing.
        try {
            typeDefinition = getContainingSimpleType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }
        // This marks the enclosing type as restriction-derived whatever the attributes turn out to
        // be.
        typeDefinition.setDerivationMethodName("restriction");

        AttributeMap atts = attributes();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);
        processId();

        // Without a base attribute the base type is given by an inline xs:simpleType child,
        // which is wired up in postValidate.
        String base = atts.getValue(NamespaceUri.NULL, "base");
        // foundBase is set as soon as the attribute is present, even if its name fails to resolve.
        // So validate does not also report a missing base.
        if (base != null) {
            foundBase = true;
            int baseFingerprint;
            try {
                baseFingerprint = getFingerprint(base, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");
            TypeReference baseType =
                    new TypeReference(baseFingerprint, (EnterpriseConfiguration) getConfiguration(), this);
            typeDefinition.setBaseTypeReference(baseType);
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Elements in other namespaces may appear among the facets; they are ignored.
        checkContentModel(stateTerms, stateTargets, true);

        boolean foundSimpleType = false;
        for (NodeInfo child : children()) {
            // A base attribute together with an inline xs:simpleType child is an error. Two inline
            // children are left to the content model.
            if (child.getFingerprint() == 621) {
                if (foundBase) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "base");
                }
                foundSimpleType = true;
            }
        }
        // This check is needed because isFinalState accepts an empty content model.
        if (!foundBase && !foundSimpleType) {
            error("A <restriction> element must either have a @base attribute " +
                    "or a <simpleType> child");
        }
    }

    /**
     * The facet elements: every name for which the node factory builds an XSDFacet, the XSD 1.1
     * xs:assertion (583) and saxon:preprocess (277); -1 stands for an element in a namespace
     * other than the XSD namespace.
     */
    private static final int[] facetTerms = {
            531, 592, 595, 601, 603, 604, 605, 606, 607, 608, 609, 610, 614, 622, 623, 583, 626,
            278, 279, 277, -1
    };

    /**
     * These examples use 21 facet terms. State 0 terms are {578, 621, 531, ...}, 23 entries in
     * all. Its targets are {1, 2, 3, 3, ...}: annotation goes to 1, inline type to 2, every facet
     * to 3.
     */
    private static final int[] state0terms = withTerms(facetTerms, 578, 621);
    /**
     * The leading targets must match the leading terms of the same state in count and order, or
     * every transition shifts.
     */
    private static final int[] state0targets = withTargets(facetTerms.length, 3, 1, 2);
    private static final int[] state1terms = withTerms(facetTerms, 621);
    private static final int[] state1targets = withTargets(facetTerms.length, 3, 2);
    /**
     * States 2 and 3 accept only facets, so an annotation or inline type after a facet is
     * rejected.
     */
    private static final int[] state2terms = facetTerms;
    private static final int[] state2targets = withTargets(facetTerms.length, 3);
    private static final int[] state3terms = facetTerms;
    private static final int[] state3targets = withTargets(facetTerms.length, 3);

    /**
     * State 0 is the start, state 1 follows an annotation, state 2 follows the inline base type
     * and state 3 follows a facet.
     */
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms, state3terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets, state3targets};

    private static int[] withTerms(int[] facets, int... leading) {
        int[] terms = new int[leading.length + facets.length];
        System.arraycopy(leading, 0, terms, 0, leading.length);
        System.arraycopy(facets, 0, terms, leading.length, facets.length);
        return terms;
    }

    /**
     * The first leadingTargets.length entries are copied in; every later entry is facetTarget.
     */
    private static int[] withTargets(int facetCount, int facetTarget, int... leadingTargets) {
        int[] targets = new int[leadingTargets.length + facetCount];
        System.arraycopy(leadingTargets, 0, targets, 0, leadingTargets.length);
        for (int i = leadingTargets.length; i < targets.length; i++) {
            targets[i] = facetTarget;
        }
        return targets;
    }

    /**
     * Any state is final, so even an empty xs:restriction passes the content model check.
     */
    @Override
    protected boolean isFinalState(int state) {
        // All children are optional
        return true;
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (typeDefinition == null) {
            return;
        }
        // Children are visited in document order, so facets are added in the order they appear.
        for (NodeInfo child : children()) {
            if (child instanceof XSDSimpleType) {
                // The inline type is bound directly as the base type
                SimpleTypeDefinition baseType = ((XSDSimpleType) child).getSimpleTypeDefinition();
                TypeReference typeRef =
                        new TypeReference(baseType.getFingerprint(),
                                (EnterpriseConfiguration) getConfiguration(), child);
                // The inline base type is bound to its definition directly, with no lookup by its
                // anonymous name.
                typeRef.setTarget(baseType);
                typeDefinition.setBaseTypeReference(typeRef);
            } else {
                Facet facet = makeFacet(child);
                if (facet != null) {
                    typeDefinition.addFacet(facet);
                }
            }
        }
    }

    /**
     * Get the facet defined by a child of an xs:restriction element
     *
     * @param child a child element of xs:restriction
     * @return the facet, or null if the child does not define a facet
     */

    static Facet makeFacet(NodeInfo child) {
        // An annotation, a foreign element, or an assertion or preprocess element with nothing to
        // wrap gives null, and the caller skips it.
        if (child instanceof XSDFacet) {
            return ((XSDFacet) child).getFacet();
        } else if (child instanceof XSDAssert) {
            // xs:assertion: an assertion facet
            return ((XSDAssert) child).getAssertion() == null ? null :
                    new AssertionFacet(((XSDAssert) child).getAssertion());
        } else if (child instanceof SaxonPreprocess) {
            SaxonPreprocess preprocess = (SaxonPreprocess) child;
            return preprocess.getAction() == null ? null :
                    new PreprocessFacet(preprocess.getAction(), preprocess.getReverseAction());
        }
        return null;
    }

}
