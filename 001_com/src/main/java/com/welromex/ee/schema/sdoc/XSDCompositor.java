/*
 * Turns a compositor element into a ModelGroup wrapped in a ModelGroupParticle. prepareAttributes
 * picks AllModelGroup, ChoiceModelGroup or SequenceModelGroup from the element's own fingerprint
 * and reads and checks the occurrence bounds. validate checks which children are allowed, and
 * postValidate adds each child's particle to the group in document order. Parents such as
 * XSDComplexType take the result through getModelGroupParticle, which is null before
 * prepareAttributes runs or after an unknown fingerprint.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SequenceModelGroup;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:all, xs:choice, and xs:sequence elements in a schema document
 */


public class XSDCompositor extends SchemaElement {

    /**
     * Both fields stay null when prepareAttributes meets an unrecognised fingerprint; postValidate
     * would then dereference a null modelGroup.
     */
    private ModelGroup modelGroup = null;
    private ModelGroupParticle particle = null;

    /**
     * Constructor
     */
    public XSDCompositor() {
    }

    /**
     * Process the attributes of this element
     *
     * @throws net.sf.saxon.type.SchemaException on detecting a schema error
     */

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id", "maxOccurs", "minOccurs"};
        allowAttributes(atts, allowed);

        int fp = getFingerprint();

        // 576, 586 and 619 select the all, choice and sequence group classes respectively.
        switch (fp) {
            case 576:
                modelGroup = new AllModelGroup();
                break;
            case 586:
                modelGroup = new ChoiceModelGroup();
                break;
            case 619:
                modelGroup = new SequenceModelGroup();
                break;
            default:
                // Returning here skips the occurrence checks and processId, leaving no particle
                // for the parent.
                error("Invalid compositor element name: " + Err.wrap(getLocalPart(), 1) + "(fp = " + fp + ")");
                return;
        }

        modelGroup.setLocator(this);
        modelGroup.setConfiguration(getSchema().getConfiguration());
        // The particle carries minOccurs and maxOccurs; the model group it targets carries the
        // children added in postValidate.
        particle = new ModelGroupParticle(getSchema().getConfiguration(), this);
        particle.setTarget(modelGroup);
        NodeImpl parent = getParent();

        String attValue = atts.getValue(NamespaceUri.NULL, "maxOccurs");
        if (attValue != null) {
            // A parent with fingerprint 596 may not set occurrence bounds on this compositor; the
            // error is reported, yet the value is still applied.
            if (parent.getFingerprint() == 596) {
                error("Cannot specify 'maxOccurs' on a top-level '" + getLocalPart() + "' compositor within a named group");
            }
            int max = processMaxOccurs(attValue);
            particle.setMaxOccurs(max);
        }

        attValue = atts.getValue(NamespaceUri.NULL, "minOccurs");
        if (attValue != null) {
            if (parent.getFingerprint() == 596) {
                error("Cannot specify 'minOccurs' on a top-level '" + getLocalPart() + "' compositor within a named group");
            }
            int minOccurs = processMinOccurs(attValue);
            particle.setMinOccurs(minOccurs);
        }

        // -1 stands for unbounded, so it skips the comparison; for example, min 3 and max 2 is an
        // error, while min 5 and max -1 passes.
        int maxOccurs = particle.getMaxOccurs();
        if (maxOccurs != -1 && particle.getMinOccurs() > maxOccurs) {
            error("maxOccurs must not be less than minOccurs");
        }

        // For an all group, version 10 requires maxOccurs 1, and other versions allow 0 or 1, so
        // unbounded (-1) fails both; minOccurs above 1 fails too. Each failure returns before
        // processId.
        if (modelGroup instanceof AllModelGroup) {
            int max = particle.getMaxOccurs();
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
                if (max != 1) {
                    invalidAttributeValue("maxOccurs", max == -1 ? "unbounded" : max + "", "Must be \"1\"");
                    return;
                }
            } else {
                if (max < 0 || max > 1) {
                    invalidAttributeValue("maxOccurs", max == -1 ? "unbounded" : max + "", "Must be \"0\" or \"1\"");
                    return;
                }
            }
            if (particle.getMinOccurs() > 1) {
                invalidAttributeValue("minOccurs", particle.getMinOccurs() + "", "Must be \"0\" or \"1\"");
                return;
            }
        }

        //process the id
        processId();
    }

    /**
     * Get the model group
     *
     * @return the model group produced by the compilation of this model group definition
     */

    public ModelGroup getModelGroup() {
        return modelGroup;
    }

    public ModelGroupParticle getModelGroupParticle() {
        return particle;
    }

    /**
     * Validate this element
     *
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {

        boolean foundElement = false;
        boolean foundCompositor = false;
        boolean foundGroup = false;
        boolean foundAnnotation = false;

        // The flags record which kinds of child came earlier, so that 578 can be rejected if it
        // follows an element, compositor or group child, or if it appears twice.
        for (NodeInfo node : children()) {
            switch (node.getFingerprint()) {
                case 578:
                    if (foundElement || foundCompositor || foundGroup) {
                        mustBeFirstElement("annotation");
                    }
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case 579:
                    // xs:any within xs:all requires XSD 1.1
                    if (modelGroup instanceof AllModelGroup && compiler.getLanguageVersion() == 10) {
                        illegalElement(node);
                    }
                    break;
                case 619:
                case 586:
                    // A nested 619 or 586 compositor is never allowed inside an all group; any
                    // fingerprint without its own case is reported as illegal.
                    if (modelGroup instanceof AllModelGroup) {
                        illegalElement(node);
                    }
                    foundCompositor = true;
                    break;
                case 591:
                    foundElement = true;
                    break;
                case 596:
                    if (modelGroup instanceof AllModelGroup && compiler.getLanguageVersion() == 10) {
                        illegalElement(node);
                    }
                    foundGroup = true;
                    break;
                default:
                    illegalElement(node);
                    break;
            }
        }
    }

    /**
     * Method called on the pre-prepared schema on completion of the compilation
     * phase, if there were no validation errors
     *
     * @param compiler the schema compiler compiling this schema definition
     * @throws SchemaException if any static error is reported
     */
    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Particles are added in document order; fingerprints with no case, such as 578,
        // contribute nothing.
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {

                case 576:
                case 586:
                case 619:
                    ModelGroupParticle p = ((XSDCompositor) child).getModelGroupParticle();
                    modelGroup.addParticle(p);
                    break;

                case 579:
                    ElementWildcard wildcard = ((XSDAny) child).getElementWildcard();
                    modelGroup.addParticle(wildcard);
                    break;

                case 591:
                    ElementParticle element = ((XSDElement) child).getElementParticle();
                    // Inside an all group under version 10, an element with minOccurs above 1,
                    // maxOccurs above 1, or unbounded maxOccurs (-1) is reported, yet it is still
                    // added to the group.
                    if (modelGroup instanceof AllModelGroup && compiler.getLanguageVersion() == 10) {
                        if (element.getMinOccurs() > 1) {
                            error("Within <xs:all>, an <xs:element> must have @minOccurs equal to 0 or 1");
                        }
                        if (element.getMaxOccurs() > 1 || element.getMaxOccurs() == -1) {
                            error("Within <xs:all>, an <xs:element> must have @maxOccurs equal to 0 or 1");
                        }

                    }
                    modelGroup.addParticle(element);
                    break;

                case 596:
                    ModelGroupParticle modelGroupParticle = ((XSDGroup) child).getGroupReference();
                    modelGroup.addParticle(modelGroupParticle);
                    break;

                default:
                    break;
            }
        }
    }

}
