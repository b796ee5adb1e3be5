/*
 * Handles an identity-constraint declaration in a schema document: key, unique or keyref, told
 * apart by the element's fingerprint. prepareAttributes runs first. For a declaration it builds a
 * Key, Unique or KeyRef, registers it with the PreparedSchema and records its name; for @ref it
 * records only the name. validate then checks the child sequence. postValidate, once prefixes are
 * resolved, copies each selector and field child into the constraint. getIdentityConstraint wraps
 * the recorded name in an IdentityConstraintReference, aimed at the built constraint when one
 * exists.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.Unique;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

public class XSDIdentityConstraint extends SchemaElement {

    private boolean isRef = false;
    private StructuredQName constraintName;
    /**
     * Built only for declarations, never for references; postValidate later fills in its selector
     * and fields.
     */
    private IdentityConstraint identityConstraint = null;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        // 600 = xs:keyref
        if (getFingerprint() == 600) {
            // Only a keyref lists @refer as allowed, so for key and unique it falls outside the
            // allowed set.
            final String[] allowed = {"id", "name", "ref", "refer"};
            allowAttributes(atts, allowed);
        } else {
            final String[] allowed = {"id", "name", "ref"};
            allowAttributes(atts, allowed);
        }

        processId();
        checkMutuallyExclusiveAttributes("ref", "name");
        checkMutuallyExclusiveAttributes("ref", "refer");

        String refAtt = atts.getValue(NamespaceUri.NULL, "ref");
        StructuredQName nameCode;
        if (refAtt != null) {
            // With language version 10 the attribute is reported as an error, but processing
            // continues and the reference name is still recorded.
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
                error("The @ref attribute cannot be used on an integrity constraint unless XSD 1.1 is enabled");
            }
            nameCode = getComponentName(refAtt, 0);
            isRef = true;

        } else {
            String name = atts.getValue(NamespaceUri.NULL, "name");
            if (name == null) {
                missingAttribute("name");
                // A placeholder name lets processing continue after the missing-attribute report,
                // so the element still gets a constraint; for a local part of key it becomes
                // saxon-error-key-name.
                name = "saxon-error-" + getLocalPart() + "-name";
            }
            nameCode = getComponentName(name, 1);
            if (getFingerprint() == 600) {
                final String re = "refer";
                final String referAtt = atts.getValue(NamespaceUri.NULL, re);
                if (referAtt == null) {
                    missingAttribute("refer");
                    return;
                }
                StructuredQName referFingerprint;
                try {
                    referFingerprint = getComponentName(referAtt, 0);
                } catch (SchemaException err) {
                    // An unparseable @refer is reported and replaced by the invalid-name marker,
                    // so the KeyRef can still be built.
                    referFingerprint = StandardNames.SQ_XS_INVALID_NAME;
                    error(err.getMessage());
                }
                identityConstraint = new KeyRef((EnterpriseConfiguration) getConfiguration(), referFingerprint);

            } else if (getFingerprint() == 625) {
                // 625 = xs:unique
                identityConstraint = new Unique();
            } else {
                identityConstraint = new Key();
            }
            final PreparedSchema schema = getSchema();
            identityConstraint.setConfiguration((EnterpriseConfiguration) getConfiguration());
            identityConstraint.setLocator(this);
            identityConstraint.setConstraintName(nameCode);
            // The lookup runs before addIdentityConstraint, so it sees only constraints from
            // earlier declarations. A clash is reported, and the new constraint is still added.
            if (schema.getIdentityConstraint(nameCode) != null) {
                duplicate("identity constraint", name);
            }
            schema.addIdentityConstraint(identityConstraint);
        }

        constraintName = nameCode;
    }

    public boolean isReference() {
        return isRef;
    }

    /**
     * Get the identity constraint object. If the identity constraint is a reference
     * rather than an actual declaration, the returned references has null stored as its target.
     *
     * @return the associated IdentityConstraintReference
     */

    public IdentityConstraintReference getIdentityConstraint() {
        if (constraintName == null) {
            return null;
        }
        // A new reference object is made on each call. For a declaration, its target is the
        // constraint built in prepareAttributes.
        final IdentityConstraintReference ref =
                new IdentityConstraintReference(
                        constraintName, getFingerprint(), (EnterpriseConfiguration) getConfiguration(), this);
        if (isRef) {
            return ref;
        } else if (identityConstraint == null) {
            return null;
        } else {
            ref.setTarget(identityConstraint);
            return ref;
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSelector = false;
        boolean foundField = false;
        // Enforces the order annotation?, selector, field: an annotation must come first, a single
        // selector must precede any field, and fields may repeat.
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case StandardNames.XS_ANNOTATION:
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    if (foundSelector || foundField) {
                        mustBeFirstElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case 618: // xs:selector
                    if (foundField) {
                        XSDIdentityConstraint.this.mustPrecede("selector", "field");
                    }
                    if (foundSelector) {
                        duplicateElement("selector");
                    }
                    foundSelector = true;
                    break;
                case 594: // xs:field
                    foundField = true;
                    break;
                default:
                    illegalElement(child);
            }
        }
        // A @ref element may have neither selector nor field children, while a declaration needs
        // both.
        if (isRef) {
            if (foundSelector) {
                mutuallyExclusiveElementAndAttribute("selector", "ref");
            }
            if (foundField) {
                mutuallyExclusiveElementAndAttribute("field", "ref");
            }

        } else {
            if (!foundSelector) {
                missingChildElement("selector");
            }
            if (!foundField) {
                missingChildElement("field");
            }
        }
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // set up the selector and fields once all the details of the prefixes etc have been resolved
        if (identityConstraint == null) {
            // A @ref element, or a keyref whose @refer was missing, has no constraint object, so
            // there is nothing to fill in.
            return;
        }
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case 618: // xs:selector
                    // The cast relies on selector and field children being XSDFieldOrSelector
                    // nodes; other kinds fall to the default branch.
                    final IdentitySelector selector = ((XSDFieldOrSelector) child).getIdentitySelector();
                    identityConstraint.setSelector(selector);
                    break;
                case 594: // xs:field
                    final IdentityField field = ((XSDFieldOrSelector) child).getIdentityField();
                    identityConstraint.addField(field);
                    // saxon:order on any one field marks the whole constraint as ordered. It is
                    // reported for a non-unique constraint, but the flag is still set.
                    if (child.getAttributeValue(NamespaceUri.SAXON, "order") != null) {
                        if (getFingerprint() != 625) {
                            error("saxon:order is allowed only on a field of xs:unique");
                        }
                        identityConstraint.setOrdered(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
