/*
 * Parses an xs:extension element and copies what it declares onto the enclosing UserComplexType.
 * prepareAttributes runs first: it finds that complex type, records the derivation method as
 * extension, and sets the base type reference from the base attribute. validate then checks the
 * order of the children against the state tables below, and in simple content it also rejects
 * model groups and open content. postValidate finally hands each child's compiled component to the
 * complex type: assertions, attribute uses, attribute groups, wildcards, particles and open
 * content. postValidate does nothing if the complex type could not be found.
 */
package com.welromex.ee.schema.sdoc;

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
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:extension element. Parsing of <extension> differs depending on whether it occurs
 * within <simpleContent> or <complexType>
 */

public class XSDExtension extends SchemaElement {

    /**
     * Stays null when getContainingComplexType fails; postValidate tests for null before it uses
     * this field.
     */
    private UserComplexType complexType = null;
    /**
     * Decides whether model groups and openContent are rejected in validate; the state tables
     * alone would accept them in both contexts.
     */
    private boolean isSimpleContent;

    public XSDExtension() {}

    @Override
    protected void prepareAttributes() throws SchemaException {

        try {
            // On failure the error is attached to this element, and the method returns before any
            // attribute is checked, so complexType stays null.
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            // Error was reported already (probably missing name or ref attribute)
            e.setLocator(this);
            error(e);
            return;
        }
        // Only the direct parent is tested: a parent of XSDSimpleContent means simple content, and
        // any other parent means complex content.
        isSimpleContent = getParent() instanceof XSDSimpleContent;

        complexType.setDerivationMethodName("extension");

        // Check and note the base type

        AttributeMap atts = attributes();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);
        String base = atts.getValue(NamespaceUri.NULL, "base");
        if (base != null) {
            int baseFingerprint;
            try {
                // If the base QName cannot be resolved, the error is reported and no base type
                // reference or id is recorded.
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }

            // The reference holds only the fingerprint and is resolved later, so a base type
            // declared further on in the schema is still found.
            checkPermittedType(baseFingerprint, base, "a base type");
            TypeReference baseType =
                new TypeReference(baseFingerprint,
                		complexType.getConfiguration(),
                        this);
            complexType.setBaseTypeReference(baseType);
            processId();
        } else {
            missingAttribute("base");
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The tables are indexed by state number, and each terms array is paired position by
        // position with its targets array, giving the next state for each allowed child.
        checkContentModel(stateTerms, stateTargets, false);

        // Reports only the first offending child and then returns, so later offending children in
        // the same extension are not reported.
        if (isSimpleContent) {
            for (NodeInfo particle : children()) {
                int fp = particle.getFingerprint();
                switch (fp) {
                    case StandardNames.XS_ALL:
                    case StandardNames.XS_SEQUENCE:
                    case StandardNames.XS_CHOICE:
                    case StandardNames.XS_GROUP:
                        String name = particle.getLocalPart();
                        // The article depends on the local name: "all" takes "An" and the other
                        // group kinds take "A".
                        error((name.equals("all") ? "An" : "A")
                                      + ' ' + Err.wrap(name, Err.ELEMENT)
                                      + " model group cannot appear in simple content");
                        return;
                    case StandardNames.XS_OPEN_CONTENT:
                        error("An <openContent> element cannot appear in simple content");
                        return;
                }
            }
        }
    }

    /**
     * State 0 is the start; its table maps each possible first child to a state: annotation to 5,
     * openContent to 4, a model group to 2, an attribute or attribute group to 1, anyAttribute to
     * 3, and assert to 6.
     */
    private static final int[] state0terms = {
            StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT, StandardNames.XS_OPEN_CONTENT,
            StandardNames.XS_ANNOTATION, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP
    };
    /**
     * For example, annotation, sequence, attribute, anyAttribute, assert moves through the states
     * 0, 5, 2, 1, 3, 6, and each step is accepted.
     */
    private static final int[] state0targets = {2, 2, 6, 4, 5, 1, 3, 2, 1, 2};

    private static final int[] state1terms = {
            StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_ASSERT
    };
    /**
     * State 1 follows an attribute or attribute group; only more attributes, one anyAttribute, or
     * asserts may come next.
     */
    private static final int[] state1targets = {1, 1, 3, 6};

    private static final int[] state2terms = {
            StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_ASSERT
    };
    /**
     * State 2 follows a model group and has the same transitions as state 1, so a second model
     * group is not accepted.
     */
    private static final int[] state2targets = {1, 1, 3, 6};

    private static final int[] state3terms = {
            StandardNames.XS_ASSERT
    };
    /**
     * State 3 follows anyAttribute; only asserts may come next.
     */
    private static final int[] state3targets = {6};

    private static final int[] state4terms = {
            StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP, StandardNames.XS_CHOICE, StandardNames.XS_ATTRIBUTE_GROUP,
            StandardNames.XS_ALL, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_SEQUENCE,
            StandardNames.XS_ASSERT
    };
    /**
     * State 4 follows openContent; it accepts the same children as state 0 except annotation and
     * another openContent.
     */
    private static final int[] state4targets = {1, 2, 2, 1, 2, 3, 2, 6};

    private static final int[] state5terms = {
            StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT, StandardNames.XS_OPEN_CONTENT,
            StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE,
            StandardNames.XS_GROUP
    };
    /**
     * State 5 follows the annotation; it accepts the same children as state 0 except a second
     * annotation.
     */
    private static final int[] state5targets = {2, 2, 6, 4, 1, 3, 2, 1, 2};

    private static final int[] state6terms = {
            StandardNames.XS_ASSERT
    };
    /**
     * State 6 follows an assert, so asserts must all come last.
     */
    private static final int[] state6targets = {6};

    /**
     * The position in this array is the state number, so entry 0 is the start state.
     */
    private static final int[][] stateTerms = {
            state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms
    };
    private static final int[][] stateTargets = {
            state0targets, state1targets, state2targets, state3targets, state4targets, state5targets, state6targets
    };

    @Override
    protected boolean isFinalState(int state) {
        // Every state is final, so any prefix of the sequence is accepted, including an extension
        // with no children.
        return true;
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
    	if (complexType == null) {
    		// error has already been reported
    		return;
    	}
        // Children are handled in document order; annotation has no case here and is skipped.
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case StandardNames.XS_ASSERT:
                    Assertion assertion = ((XSDAssert) child).getAssertion();
                    complexType.addAssertion(assertion);
                    break;
                case StandardNames.XS_ATTRIBUTE:
                    AttributeUse attrDecl = ((XSDAttribute) child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    AttributeGroupReference attrGroupRef =
                            ((XSDAttributeGroup) child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                case StandardNames.XS_ANY_ATTRIBUTE:
                    AttributeWildcard wildcard = ((XSDAnyAttribute) child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;
                case StandardNames.XS_SEQUENCE:
                case StandardNames.XS_CHOICE:
                case StandardNames.XS_ALL:
                    ModelGroupParticle group = ((XSDCompositor) child).getModelGroupParticle();
                    // The state tables accept only one model group or group reference, so
                    // setParticle is called at most once for valid input.
                    complexType.setParticle(group);
                    break;
                case StandardNames.XS_OPEN_CONTENT:
                    ElementWildcard ew = ((XSDOpenContent)child).getElementWildcard();
                    // The open content may have no element wildcard; in that case null is passed
                    // along with the mode.
                    Wildcard openContentWildcard = ew == null ? null : ew.getWildcard();
                    String openContentMode = ((XSDOpenContent)child).getMode();
                    complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
                    break;
                case StandardNames.XS_GROUP:
                    ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();
                    complexType.setParticle(modelGroup);
                    break;
            }
        }

    }

}
