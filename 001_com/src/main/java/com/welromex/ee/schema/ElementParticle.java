/*
 * Represents a particle that refers to an element declaration and carries its own minOccurs and
 * maxOccurs. The referenced declaration is held as the particle's target, and name accessors read
 * the target component name. Schema processing resolves the reference (lookForCycles, fixup,
 * validate), and each step records its progress in a status field so that repeated or recursive
 * calls stop early. compile acts only after validate has set VALIDATED. Per-name queries treat the
 * declaration and every member of its substitution group as matches, so any of those names is
 * accepted by this one particle.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Collection;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.z.IntHashSet;

/**
 * An ElementParticle is an ElementDecl that appears within the content model
 * of a complex type definition (a reference to a global element declaration.)
 */
public class ElementParticle extends Particle
{
    public ElementParticle(EnterpriseConfiguration config, SourceLocator locator) {
         setMinOccurs(1);
         setMaxOccurs(1);
         setLocator(locator);
         setConfiguration(config);
         symbolSpace = 801;
    }

    /**
     * The copy gets no locator. It points at the same declaration object through setReference and
     * takes over the occurrence bounds.
     */
    public ElementParticle copy() {
        ElementParticle p = new ElementParticle(getConfiguration(), null);
        p.setTargetComponentName(getTargetComponentName());
        p.setReference((ElementDecl)target);
        p.setMinOccurs(getMinOccurs());
        p.setMaxOccurs(getMaxOccurs());
        return p;
    }

    public String getDisplayName() {
        return getTargetComponentName().getDisplayName();
    }
    public NamespaceUri getNamespaceURI() {
        return getTargetComponentName().getNamespaceUri();
    }
    public String getName() {
        return getTargetComponentName().getLocalPart();
    }

    public ElementDecl getDeclaration() throws MissingComponentException {
        return (ElementDecl)getTarget();
    }

    /**
     * Sets both the component name and the target, so the particle is already resolved and needs
     * no later lookup.
     */
    public void setReference(ElementDecl declaration) {
        setTargetComponentName(declaration.getComponentName());
        setTarget(declaration);
    }

    /**
     * Only minOccurs is consulted, so a declaration whose own content could be empty does not make
     * this particle emptiable.
     */
    public boolean isEmptiable() {
        return getMinOccurs() == 0;
    }

    /**
     * Most terms can't be pointless, so we return false by default
     * @param container
     * @return true if the term is pointless within its container
     */

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    @Override
    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        tryToResolve(compiler, false);
    }

    /**
     * Status is set to VALIDATING before decl.fixup runs. A recursive fixup call on this particle
     * therefore finds a status other than UNVALIDATED, skips straight to VALIDATED and returns
     * true, which ends cycles through the same reference.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaValidationStatus.VALIDATING);
            ElementDecl decl = (ElementDecl) PreparedSchema.validateReference(this, compiler, false);
            // An unresolvable reference leaves the status INVALID and returns before the VALIDATED
            // line is reached.
            if (decl == null) {
                setFixupStatus(SchemaValidationStatus.INVALID);
                return false;
            }
            result = decl.fixup(compiler);
        }
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return result;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        switch (getValidationStatus()) {
            case VALIDATED:
                return true;
            case INVALID:
            case INCOMPLETE:
                return false;
            // Returning true here lets a content model that reaches this particle again during its
            // own validation terminate.
            case VALIDATING:
                return true;
            default:
                // One more resolution attempt is made. If the particle is still unresolved, it is
                // marked INCOMPLETE, so later calls return false without retrying.
                if (!isResolved()) {
                    tryToResolve(compiler, false);
                    if (!isResolved()) {
                        setValidationStatus(SchemaValidationStatus.INCOMPLETE);
                        return false;
                    }
                }
                setValidationStatus(SchemaValidationStatus.VALIDATING);
                boolean result = getDeclaration().validate(compiler);
                setValidationStatus(result
                        ? SchemaValidationStatus.VALIDATED
                        : SchemaValidationStatus.INVALID);
                return result;
        }
    }


    /**
     * Unvalidated or invalid particles are skipped silently. Only a user-defined complex type is
     * compiled, and a simple type needs no action here.
     */
    public void compile(SchemaCompiler compiler) throws SchemaException {
        if (getValidationStatus() != SchemaValidationStatus.VALIDATED) {
            return;
        }
        SchemaType type = getDeclaration().getType();
        if (type instanceof UserComplexType) {
            UserComplexType complexType = (UserComplexType) type;
            complexType.compile(compiler);
        }
    }

    public Term getTerm() throws MissingComponentException {
        return getDeclaration();
    }

    /**
     * Example: a fingerprint equal to the target's gives the declared type. A fingerprint of a
     * substitution group member gives that member's own type, and any other fingerprint gives
     * null. MissingComponentException is rethrown unchecked.
     */
    public SchemaType getElementParticleType(int elementFingerprint) {
        try {
            ElementDecl decl = (ElementDecl)getTarget();
            if (elementFingerprint == getTargetFingerprint()) {
                return decl.getType();
            } else {
                Collection<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
                for (ElementDecl mem : subsGroup) {
                    if (mem.getFingerprint() == elementFingerprint) {
                        return mem.getType();
                    }
                }
                return null;
            }
        } catch (MissingComponentException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * A substitution group member gets the same cardinality as the head. For example, minOccurs 0
     * and maxOccurs 1 yield the same code for either name.
     */
    public int getElementParticleCardinality(int elementName) throws MissingComponentException {
        if (elementName == getTargetFingerprint()) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        } else {
            ElementDecl decl = (ElementDecl)getTarget();
            Collection<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
            for (ElementDecl mem : subsGroup) {
                if (mem.getFingerprint() == elementName) {
                    return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
                }
            }
            return 8192; // Code for empty sequence
        }
    }

    public boolean containsElementWildcard() {
        return false;
    }

    /**
     * Adds the head's fingerprint and every substitution group member's fingerprint.
     * ignoreWildcards has no effect because this particle is never a wildcard.
     */
    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws MissingComponentException {
        ElementDecl decl = (ElementDecl) getTarget();
        result.add(decl.getFingerprint());
        Collection<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
        for (ElementDecl mem : subsGroup) {
            result.add(mem.getFingerprint());
        }
    }

    public String toString() {
        return "ElementParticle " + getName();
    }

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException, MissingComponentException {
        serializer.startElement("elementParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs is written as "unbounded". For example, -1 gives "unbounded" and 3
        // gives "3".
        serializer.emitAttribute("maxOccurs", (getMaxOccurs()< 0 ? "unbounded" : "" + getMaxOccurs()));
        serializer.emitAttribute("ref", serializer.getId(getTarget(), false));
        serializer.endElement();

    }
}
