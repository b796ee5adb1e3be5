/*
 * Handles a restriction inside complexContent. It marks the containing complex type as derived by
 * restriction, sets its base type reference from the base attribute, checks the children against
 * the tables, and in postValidate copies the children's particle, attributes, wildcard, assertions
 * and open content into that type. postValidate does nothing unless prepareAttributes obtained the
 * containing type.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:restriction elements within xs:complexContent in schema documents
 *
 */
public class XSDComplexContentRestriction extends SchemaElement {

    /**
     * The containing type, held by reference; this handler only writes to it, and it stays null if
     * it could not be found.
     */
    private UserComplexType complexType = null;

    @Override
    protected void prepareAttributes() throws SchemaException {
        try {
            // On failure the error is given this element as its locator and reported, leaving
            // complexType null.
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);
        AttributeMap atts = attributes();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);
        processId();
        String base = atts.getValue(NamespaceUri.NULL, "base");
        // When base is absent, no base type reference is set here.
        if (base != null) {
            int baseFingerprint;
            try {
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }

            // Two fingerprints only raise a warning and two raise an error. In each case the
            // reference below is still created and set.
            if (baseFingerprint == 634 ||
                    baseFingerprint == 633) {
                warning("Type " + base + " is recognized by Saxon but is not interoperable");
            } else if (baseFingerprint == 632 ||
                    baseFingerprint == 630) {
                error("Type " + base + " cannot be used as a base type");
            }
            TypeReference baseType = new TypeReference(baseFingerprint, (EnterpriseConfiguration) getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    // Content model transition tables, keyed by the fingerprints of permitted child elements
    private static final int[] state0terms = {586, 619, 582, 612, 578, 585, 580, 576, 584, 596};
    /**
     * Term 578 is accepted only from state 0, leading to state 5, which offers the remaining
     * terms. A particle term leads to state 2, after which only 584, 585, 580 and 582 follow. 612
     * leads to state 4, which offers only particle terms. 582 leads to state 6, which loops on 582
     * alone, so assertions come last.
     */
    private static final int[] state0targets = {2, 2, 6, 4, 5, 1, 3, 2, 1, 2};
    private static final int[] state1terms = {584, 585, 580, 582};
    private static final int[] state1targets = {1, 1, 3, 6};
    private static final int[] state2terms = {584, 585, 580, 582};
    private static final int[] state2targets = {1, 1, 3, 6};
    private static final int[] state3terms = {582};
    private static final int[] state3targets = {6};
    private static final int[] state4terms = {596, 586, 576, 619};
    private static final int[] state4targets = {2, 2, 2, 2};
    private static final int[] state5terms = {586, 619, 582, 612, 585, 580, 576, 584, 596};
    private static final int[] state5targets = {2, 2, 6, 4, 1, 3, 2, 1, 2};
    private static final int[] state6terms = {582};
    private static final int[] state6targets = {6};

    private static final int[][] stateTerms = {
            state0terms,
            state1terms,
            state2terms,
            state3terms,
            state4terms,
            state5terms,
            state6terms
    };

    private static final int[][] stateTargets = {
            state0targets,
            state1targets,
            state2targets,
            state3targets,
            state4targets,
            state5targets,
            state6targets
    };

    @Override
    protected boolean isFinalState(int state) {
        // Every state is accepting, so a restriction with no children passes the content check.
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
            // The tables let at most one particle child through, so setParticle is called at most
            // once per type.
            switch (child.getFingerprint()) {
                case 576:
                case 586:
                case 619:
                    complexType.setParticle(((XSDCompositor) child).getModelGroupParticle());
                    break;
                case 580:
                    AttributeWildcard wildcard = ((XSDAnyAttribute) child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;
                case 584:
                    AttributeUse attrDecl = ((XSDAttribute) child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;
                case 585:
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup) child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                case 582:
                    Assertion assertion = ((XSDAssert) child).getAssertion();
                    complexType.addAssertion(assertion);
                    break;
                case 596:
                    ModelGroupParticle modelGroup = ((XSDGroup) child).getGroupReference();
                    complexType.setParticle(modelGroup);
                    break;
                case 612:
                    ElementWildcard ew = ((XSDOpenContent) child).getElementWildcard();
                    // An open content element without an element wildcard passes a null wildcard
                    // along with its mode.
                    Wildcard openContentWildcard = ew == null ? null : ew.getWildcard();
                    String openContentMode = ((XSDOpenContent) child).getMode();
                    complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
            }
        }
    }
}
