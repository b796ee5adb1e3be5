/*
 * Handles xs:group elements, both top-level named model group definitions and references to them
 * from within content models. prepareAttributes builds either a ModelGroupDefinition (top level)
 * or a ModelGroupParticle registered with the schema (reference), and reads name, ref, minOccurs
 * and maxOccurs. validate checks the permitted children. postValidate then adds the compositor
 * particles to a definition. Inside xs:redefine, postValidate also links the definition to the
 * group it replaces, renaming any self-reference so that it still reaches the original group.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.List;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:group elements in schema documents
 */

public class XSDGroup extends SchemaElement {

    /**
     * Non-null only for a top-level definition; exactly one of this field and modelGroupParticle
     * is set by prepareAttributes.
     */
    private ModelGroupDefinition groupDeclaration = null;
    private ModelGroupParticle modelGroupParticle = null;
    /**
     * These two flags record whether minOccurs or maxOccurs was given, so that validate can reject
     * them alongside an xs:all child.
     */
    private boolean foundMinOccurs = false;
    private boolean foundMaxOccurs = false;
    private boolean isRedefinition;

    public XSDGroup() {
    }

    @Override
    @SuppressWarnings({"RedundantIfStatement"})
    protected void prepareAttributes() throws SchemaException {

    	PreparedSchema schema = getSchema();
        // True only when the direct parent is xs:redefine, which postValidate uses to handle the
        // redefinition.
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeMap atts = attributes();

        if (isTopLevel()) {
            // top-level: xs:group definition
            groupDeclaration = new ModelGroupDefinition((EnterpriseConfiguration) getConfiguration(), this);
            groupDeclaration.setSchemaDocumentURI(getParent().getSystemId());
            String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            // reference to xs:group
        	modelGroupParticle =
        	        new ModelGroupParticle((EnterpriseConfiguration)getConfiguration(), this);
            // A reference particle is registered with the schema here, before its target name is
            // known.
            schema.addComponent(modelGroupParticle);
            String[] allowed = {"id", "maxOccurs", "minOccurs", "ref"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
        }

        String name = atts.getValue(NamespaceUri.NULL, "name");
        if (groupDeclaration != null) {
            if (name != null) {
                StructuredQName qName;
                try {
                    // A name that cannot be resolved is reported and replaced by the invalid-name
                    // placeholder, so the definition always has a name.
                    qName = getComponentName(name, 1);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    qName = StandardNames.SQ_XS_INVALID_NAME;
                }
                groupDeclaration.setModelGroupName(qName);
            } else if (name == null) {
                groupDeclaration.setModelGroupName(StandardNames.SQ_XS_INVALID_NAME);
            }
        }


        // Occurrence attributes are read only for references; on a top-level group they are left
        // to allowAttributes.
        String attValue = atts.getValue(NamespaceUri.NULL, "maxOccurs");
        if (attValue != null && modelGroupParticle != null) {
            foundMaxOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "maxOccurs");
            } else {
                // Setters are called only when the attribute is present; otherwise the particle
                // keeps whatever it was constructed with.
                int max = processMaxOccurs(attValue);
                modelGroupParticle.setMaxOccurs(max);
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "minOccurs");
        if (attValue != null && modelGroupParticle != null) {
            foundMinOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "minOccurs");
            } else {
                int minOccurs = processMinOccurs(attValue);
                modelGroupParticle.setMinOccurs(minOccurs);
            }
        }

        // check min <= max (maxOccurs of -1 means unbounded)
        if (modelGroupParticle != null) {
            // For example, minOccurs="3" with maxOccurs="2" is reported, while
            // maxOccurs="unbounded" (-1) skips the test.
            int maxOccurs = modelGroupParticle.getMaxOccurs();
            if (maxOccurs != -1 && modelGroupParticle.getMinOccurs() > maxOccurs) {
                error("maxOccurs must not be less than minOccurs");
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "ref");
        if (attValue != null && modelGroupParticle != null) {
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                StructuredQName fp;
                try {
                    // If the ref cannot be resolved, the error is reported and the method returns,
                    // leaving the particle with no target name and skipping processId.
                    fp = getComponentName(attValue, 0);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    return;
                }
                modelGroupParticle.setTargetComponentName(fp);
            }
        }

        processId();
    }

    public ModelGroupDefinition getGroupDeclaration() {
        return groupDeclaration;
    }

    public ModelGroupParticle getGroupReference() {
        return modelGroupParticle;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        NodeInfo foundCompositor = null;

        // Children are checked in document order, so annotation must come before the compositor.
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ALL:
                    // An xs:all child cannot be combined with occurrence attributes on this group
                    // element.
                    if (foundMinOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "minOccurs");
                    }
                    if (foundMaxOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "maxOccurs");
                    }
                    // The emitted goto gives the same fall-through in the C# form of this code,
                    // where switch sections cannot fall through.
                    CSharp.emitCode("goto case Saxon.Hej.om.StandardNames.XS_SEQUENCE;");
                    // fall through
                case StandardNames.XS_SEQUENCE:
                case StandardNames.XS_CHOICE:
                	// ALL falls through to here from above
                    if (foundCompositor != null) {
                        mutuallyExclusive(
                                child.getDisplayName(), foundCompositor.getDisplayName());
                    }
                    if (modelGroupParticle != null) {
                        mutuallyExclusiveElementAndAttribute(child.getDisplayName(), "ref");
                    }
                    foundCompositor = child;
                    break;
                case StandardNames.XS_ANNOTATION:
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    if (foundCompositor != null) {
                        mustBeFirstElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                default:
                    // Any other child is reported as illegal, while checking goes on with the
                    // later children.
                    illegalElement(child);
                    break;
            }
        }

    }

    /**
     * Build the internal structures. For a model group definition,
     * the sub-particles will definitely have been created.
     *
     * @throws SchemaException if the schema is invalid
     */
    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (groupDeclaration == null) {
        	// A reference to an xs:group: nothing to do
        	return;
        }

        // Only compositor children become particles of the definition; the annotation is skipped.
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case StandardNames.XS_SEQUENCE:
                case StandardNames.XS_CHOICE:
                case StandardNames.XS_ALL:
                    ModelGroupParticle compositor = ((XSDCompositor) child).getModelGroupParticle();
                    groupDeclaration.addParticle(compositor);
                    break;
            }
        }

        if (isRedefinition) {
        	PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
            if (externalSchema == null || redefinedSchema == null) {
                // will already have been reported
                return;
            }
            // The original is looked up by name in the schema being redefined, which the redefine
            // element supplies.
            ModelGroupDefinition originalGroup = externalSchema.getGroup(groupDeclaration.getModelGroupName());
            if (originalGroup == null) {
                error("Group " + Err.wrap(groupDeclaration.getName()) + " is not defined in the schema being redefined");
                return;
            }
            // A definition found in another document of that schema only produces a warning, and
            // processing goes on.
            if (!((XSDRedefine) getParent()).getExternalSchemaDocumentURI().equals(originalGroup.getSchemaDocumentURI())) {
                compiler.warning("The redefined model group was found, but not in " +
                        "the schema document referenced by the " +
                        "schemaLocation attribute of the containing <xs:redefine> element. This is not " +
                        "allowed by the XSD specification. However, Saxon does not currently enforce " +
                        "this rule.", "SXSD1016", this);
            }

            // Each redefinition is one level above the group it replaces, so a group redefined
            // twice reaches level 2 when the original is at level 0.
            groupDeclaration.setRedefinitionLevel(originalGroup.getRedefinitionLevel() + 1);
            boolean found = patchUpSelfReferences(
                    groupDeclaration.getParticles(), groupDeclaration.getModelGroupName(), originalGroup, false);
            // Without a self-reference the original is kept as the redefined definition; with one,
            // the original was already renamed and added by patchUpSelfReferences.
            if (!found) {
                groupDeclaration.setRedefinedModelGroupDefinition(originalGroup);
            }
            redefinedSchema.addGroup(groupDeclaration);
        }
    }

    /**
     * If the redefined model group references itself, we do two things:
     * (1) Change the name of the referenced group to something else
     * (2) Check that the minOccurs and maxOccurs of the referring group reference are 1.
     *
     * @param particles             the list of particles in this group definition
     * @param qName           the name of this group definition
     * @param originalGroup the original definition of the group being redefined
     * @param found         true if a reference has already been found (error if more than one)
     * @return true if a reference was found, false otherwise
     * @throws SchemaException if the group contains more than one self reference or
     *                               if the self reference does not have minOccurs=1 maxOccurs=1
     */

    private boolean patchUpSelfReferences(
            List<Particle> particles,
            StructuredQName qName,
            ModelGroupDefinition originalGroup,
            boolean found)
    throws SchemaException {
        // Walks the particle tree depth first and passes the found flag through each recursive
        // call, so a second self-reference anywhere in the nesting is reported.
        PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
        boolean f = found;
        for (Particle p : particles) {
            // A particle is a self-reference when its target name equals this group's own name.
            if (p instanceof ModelGroupParticle && qName.equals(p.getTargetComponentName())) {
                // found the self reference within the redefining group definition
                if (f) {
                    error("Redefined group " + Err.wrap(groupDeclaration.getName()) + " contains more than one reference to itself");
                }
                f = true;
                ModelGroupParticle gref = (ModelGroupParticle) p;
                if (gref.getMinOccurs() != 1) {
                    error("Redefined group " +
                                  Err.wrap(groupDeclaration.getName()) +
                                  " must have minOccurs=1");
                }
                if (gref.getMaxOccurs() != 1) {
                    error("Redefined group " +
                                  Err.wrap(groupDeclaration.getName()) +
                                  " must have maxOccurs=1");
                }
                // change the name of the self reference in the redefining group definition
                // to something unique. We use this technique because model group references don't bind
                // by URI, only by namespace URI/local-name.
                NamespaceUri uri = getXSDSchema().getTargetNamespace();
                String localName = gref.getTargetComponentName().getLocalPart();
                // For example, a self-reference to group "g" whose particle hash code is 12345
                // becomes "g_12345" in the target namespace.
                String newLocalName = localName + '_' + gref.hashCode();
                StructuredQName newNameCode = new StructuredQName("", uri, newLocalName);
                gref.setTargetComponentName(newNameCode);
                // change the name of the original group definition to this unique name as well
                originalGroup.setModelGroupName(newNameCode);
                redefinedSchema.addGroup(originalGroup);
            } else if (p instanceof ModelGroupParticle) {
                ModelGroup group;
                try {
                    // Nested groups whose target cannot be found yet are skipped, and no
                    // self-reference is looked for inside them.
                    group = ((ModelGroupParticle) p).getGroup();
                } catch (MissingComponentException e) {
                    continue;
                }
                f = patchUpSelfReferences(group.getParticles(), qName, originalGroup, f);
            }
        }
        return f;
    }

}
