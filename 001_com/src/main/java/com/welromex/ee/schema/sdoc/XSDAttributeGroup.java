/*
 * Turns an xs:attributeGroup element into one of two things: a named group declaration when it
 * sits at the top level, or a reference to such a group when it is nested. prepareAttributes runs
 * first and decides which by calling isTopLevel, creating the declaration or the reference.
 * validate then checks the children against the transition tables. postValidate copies the
 * children's attribute uses, wildcard and nested group references into the declaration. When the
 * parent is an xs:redefine, postValidate also links the new declaration to the one it replaces,
 * renaming any self-reference so that it points at the replaced group. Nested instances hand their
 * reference to the enclosing group through getAttributeGroupReference.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.util.List;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:attributeGroup elements in schema documents
 *
 */
public class XSDAttributeGroup extends SchemaElement {

    /**
     * True when the parent element is an xs:redefine; postValidate runs its redefinition branch
     * only when this is set.
     */
    private boolean isRedefinition;
    /**
     * After prepareAttributes at most one of these two fields is non-null: the declaration for a
     * top-level element, the reference otherwise. Both stay null if the name or ref attribute is
     * missing or fails to resolve.
     */
    private AttributeGroupDecl attributeGroupDecl = null;
    private AttributeGroupReference attributeGroupReference = null;
    private boolean isRef = false;

    @Override
    protected void prepareAttributes() throws SchemaException {
        // Set before any attribute check so that it is recorded even when a check below returns
        // early.
        isRedefinition = getParent() instanceof XSDRedefine;
        AttributeMap atts = attributes();
        if (isTopLevel()) {
            String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
            String qname = atts.getValue(NamespaceUri.NULL, "name");
            // requireAttribute has already reported the absence; returning leaves
            // attributeGroupDecl null, and postValidate checks for that.
            if (qname == null) {
                return;
            }
            StructuredQName nc;
            try {
                nc = getComponentName(qname, 1);
            } catch (SchemaException err) {
                // The name problem is reported as an ordinary error and processId is skipped.
                error(err.getMessage());
                return;
            }
            attributeGroupDecl = new AttributeGroupDecl((EnterpriseConfiguration) getConfiguration());
            attributeGroupDecl.setLocator(this);
            attributeGroupDecl.setAttributeGroupName(nc);
            // The parent document's system id is recorded so checkImmediateRedefinition can
            // compare it with the document named by the enclosing xs:redefine.
            attributeGroupDecl.setSchemaDocumentURI(getParent().getSystemId());
        } else {
            String[] allowed = {"id", "ref"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
            String ref = atts.getValue(NamespaceUri.NULL, "ref");
            // As with name, a missing ref has already been reported by requireAttribute.
            if (ref == null) {
                return;
            }
            StructuredQName fp;
            try {
                fp = getComponentName(ref, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            // isRef becomes true only once the ref resolves. If resolution fails, validate applies
            // the content model below instead of the annotation-only check.
            isRef = true;
            attributeGroupReference = new AttributeGroupReference((EnterpriseConfiguration) getConfiguration(), fp);
            attributeGroupReference.setLocator(this);
        }
        processId();
    }

    public boolean isReference() {
        return isRef;
    }

    public AttributeGroupDecl getAttributeGroupDecl() {
        return attributeGroupDecl;
    }

    public AttributeGroupReference getAttributeGroupReference() {
        return attributeGroupReference;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // A reference may contain nothing but an annotation; a definition is checked against the
        // state tables.
        if (isRef) {
            checkOnlyChildIsAnnotation();
        } else {
            checkContentModel(stateTerms, stateTargets, false);
        }
    }

    // Content model transition tables, keyed by the fingerprints of permitted child elements
    private static final int[] state0terms = {580, 584, 585, 578};
    /**
     * stateTerms[s][i] is a child fingerprint and stateTargets[s][i] is the state reached on it.
     * Term 578 is accepted only from state 0, so it can only be the first child. States 2 and 3
     * loop on 584 and 585, so those may repeat in any order. State 1 has no entries, so a 580
     * child must come last.
     */
    private static final int[] state0targets = {1, 2, 2, 3};
    private static final int[] state1terms = {
    };
    private static final int[] state1targets = {
    };
    private static final int[] state2terms = {580, 584, 585};
    private static final int[] state2targets = {1, 2, 2};
    private static final int[] state3terms = {580, 584, 585};
    private static final int[] state3targets = {1, 2, 2};

    private static final int[][] stateTerms = {
            state0terms,
            state1terms,
            state2terms,
            state3terms
    };

    private static final int[][] stateTargets = {
            state0targets,
            state1targets,
            state2targets,
            state3targets
    };

    @Override
    protected boolean isFinalState(int state) {
        // Every state is accepting, so any accepted sequence of children, including none, is
        // complete.
        return true;
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Children are visited in document order, so attribute uses are added in the order they
        // are written.
        for (NodeInfo child : children()) {
            String name = child.getLocalPart();
            if ("anyAttribute".equals(name)) {
                AttributeWildcard wildcard = ((XSDAnyAttribute) child).getWildcard();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.setAnyAttribute(wildcard);
                }
            } else if ("attribute".equals(name)) {
                AttributeUse attributeUse = ((XSDAttribute) child).getAttributeUse();
                // A child whose attribute use is null is skipped. Nothing is collected when this
                // element is only a reference.
                if (attributeGroupDecl != null && attributeUse != null) {
                    attributeUse.setContainingAttributeGroupDecl(attributeGroupDecl);
                    // The containing group is set even on a prohibited use; such a use only raises
                    // a warning and is not added.
                    if (attributeUse.isProhibited()) {
                        compiler.warning("Specifying use='prohibited' within an attribute group has no effect", "SXSD1015",
                                        this);
                    } else {
                        attributeGroupDecl.addAttributeUse(attributeUse);
                    }
                }
            } else if ("attributeGroup".equals(name)) {
                // A nested attributeGroup is never top-level, so its reference is the object
                // collected here; it may be null if that child's ref failed.
                AttributeGroupReference obj = ((XSDAttributeGroup) child).getAttributeGroupReference();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.addAttributeGroupReference(obj);
                }
            } else if ("annotation".equals(name)) {
                // annotations are ignored
            }
        }
        if (isRedefinition) {
            SingleNamespaceSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            SingleNamespaceSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
            // Without both schemas there is nothing to link, so the redefinition steps are
            // skipped.
            if (externalSchema == null || redefinedSchema == null) {
                return;
            }
            EnterpriseConfiguration config = getSchema().getConfiguration();
            // A sealed namespace has already been used elsewhere, so its components cannot be
            // replaced.
            if (config.isSealedNamespace(redefinedSchema.getTargetNamespace())) {
                error("It is not possible to redefine schema components in namespace " + redefinedSchema.getTargetNamespace()
                              + " because components in this namespace have already been used " +
                              " for validating instance documents, or for compiling queries or stylesheets");
                return;
            }
            if (isRef) {
                error("An attribute group redefinition must not be a reference");
            }
            // The search starts with no match. A non-null result is the renamed original group,
            // meaning this group referred to itself, and this declaration's level is set one above
            // it.
            AttributeGroupDecl found = patchUpSelfReferences(attributeGroupDecl.getLocalAttributeGroupReferences(),
                                                             attributeGroupDecl.getAttributeGroupName(), null, compiler);
            if (found != null) {
                attributeGroupDecl.setRedefinitionLevel(found.getRedefinitionLevel() + 1);
                checkImmediateRedefinition(found, compiler);
            } else {
                // With no self-reference, the original is looked up directly in the external
                // schema under the same name.
                AttributeGroupDecl d = externalSchema.getAttributeGroup(attributeGroupDecl.getAttributeGroupName());
                if (d == null) {
                    error("Attribute group " + Err.wrap(attributeGroupDecl.getDisplayName())
                                   + " is not defined in the schema being redefined");
                    return;
                }
                attributeGroupDecl.setRedefinedAttributeGroupDecl(d);
                attributeGroupDecl.setRedefinitionLevel(d.getRedefinitionLevel() + 1);
            }
            // The new declaration is registered under the original name; any renamed original was
            // registered by patchUpSelfReferences.
            redefinedSchema.addAttributeGroup(attributeGroupDecl);
        }
    }

    /**
     * Walks the references. For each one whose target equals name, it finds the original group in
     * the external schema. It renames both that reference's target and the original to
     * localName_hash in this document's target namespace, and adds the renamed original to the
     * redefined schema. It then recurses into the original's own references. Example: a redefined
     * "addr" that references "addr" leaves the reference and the original renamed to addr_<hash>,
     * while the new declaration keeps "addr". Returns the last original found, or null when there
     * is no self-reference or the original is absent.
     */
    private AttributeGroupDecl patchUpSelfReferences(List<AttributeGroupReference> references,
                                                      StructuredQName name, AttributeGroupDecl found, SchemaCompiler compiler) throws SchemaException {
        getSchema();
        PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
        PreparedSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
        AttributeGroupDecl f = found;
        for (AttributeGroupReference ref : references) {
            if (ref.getTargetComponentName().equals(name)) {
                // A match already carried in means a second self-reference was met, which is
                // reported as an error.
                if (f != null) {
                    error("Redefined attribute group " + Err.wrap(name.getDisplayName())
                                   + " contains more than one reference to itself");
                }
                NamespaceUri uri = getXSDSchema().getTargetNamespace();
                String localName = ref.getTargetComponentName().getLocalPart();
                // Adding the reference's hash code to the local name keeps generated names apart
                // for distinct reference objects.
                String newLocalName = localName + '_' + ref.hashCode();
                StructuredQName newNameCode = new StructuredQName("", uri, newLocalName);
                // The lookup uses the unchanged name, before setAttributeGroupName below renames
                // the declaration it returns.
                f = externalSchema.getAttributeGroup(name);
                if (f == null) {
                    error("Attribute group " + Err.wrap(name.getDisplayName()) + " is not defined in the schema being redefined");
                    return null;
                }
                checkImmediateRedefinition(f, compiler);
                ref.setTargetComponentName(newNameCode);
                f.setAttributeGroupName(newNameCode);
                redefinedSchema.addAttributeGroup(f);
                f = patchUpSelfReferences(f.getLocalAttributeGroupReferences(), name, f, compiler);
            }
        }
        return f;
    }

    private void checkImmediateRedefinition(AttributeGroupDecl f, SchemaCompiler compiler) {
        // Only a warning is raised when the found group's document differs from the one named by
        // the xs:redefine; compilation continues.
        if (!(((XSDRedefine) getParent()).getExternalSchemaDocumentURI()).equals(
                f.getSchemaDocumentURI())) {
            compiler.warning(
                    "The redefined attribute group was found, but not in the schema document referenced by the " +
                            "schemaLocation attribute of the containing <xs:redefine> element. " +
                            "This is not allowed by the XSD specification. However, Saxon does not currently enforce this rule.",
                    "SXSD1016", this
            );
        }
    }


}
