package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.z.IntHashSet;

/**
 * A particle in a complex type that can contain elements (either directly as the term, or through
 * a model group (sequence, choice, all) or through a group reference.
 */

public class ModelGroupParticle extends Particle {

    public ModelGroupParticle(EnterpriseConfiguration config, /*@Nullable*/ SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }

    @Override
    public boolean isResolved() {
        // The particle counts as resolved once a target is set, including the empty substitute
        // group created for a dangling reference.
        return target != null;
    }

    /**
     * Get the model group referenced by this particle
     *
     * @return the model group
     * @throws MissingComponentException if the particle has not been fully defined
     */

    public ModelGroup getGroup() throws MissingComponentException {
        // The cast assumes the target is a model group; getTarget throws first if nothing has been
        // resolved.
        return (ModelGroup)getTarget();
    }

    @Override
    public int getSymbolSpace() {
        // symbol space of named model groups
        return 804;
    }

    /**
     * The {min occurs} is 0 or the term is emptiable
     *
     * @return true if the containing particle can be empty
     */

    public boolean isEmptiable() throws MissingComponentException {
        // The group is consulted only when minOccurs is nonzero, so a minOccurs of 0 never needs
        // the target resolved.
        return getMinOccurs() == 0 || getGroup().isEmptiable();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // An unresolvable reference marks the particle INVALID and skips the cycle check, which
        // would otherwise have nothing to follow.
        SchemaComponent decl = PreparedSchema.validateReference(this, compiler, false);
        if (decl == null) {
            setFixupStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        // The cycle search starts from an empty stack, so any cycle found here runs through this
        // particle's own group.
        lookForCycles(new Stack<SchemaComponent>(), compiler);
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Look for cycles
     *
     * @param references the objects encountered in the search so far for a cycle
     * @param compiler   compilation context
     * @throws net.sf.saxon.type.SchemaException if a cycle is found
     */

    @Override
    public void lookForCycles(Stack<SchemaComponent> references,  /*@Nullable*/ SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // Meeting this particle again on the current search path means the group refers back to
        // itself, directly or through other groups.
        if (references.contains(this)) {
            String err = "The definition of group "
                    + Err.wrap(getTargetComponentName().getDisplayName())
                    + " is circular";
            throw new SchemaException(err);
        }
        // Resolution is non-fatal here, so with dangling references allowed an unknown name
        // becomes an empty group rather than an error.
        tryToResolve(compiler, false);
        if (isResolved()) {
            getGroup().lookForCycles(references, compiler);
        }
    }

    /**
     * Get the target of the reference (the component to which it refers)
     *
     * @return the target of the particle (normally a ModelGroup but might be a restriction
     * of a model group defined in the XSD 1.1 specification).
     * @throws net.sf.saxon.type.MissingComponentException if the reference is unresolved
     */

    /*@Nullable*/
    public SchemaComponent getTarget() throws MissingComponentException {
        // Unresolved references fail loudly rather than returning null, so callers never need a
        // null check.
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * Resolve the reference to the model group, first in the schema being compiled and then in the
     * super-schema. If it cannot be found and dangling references are allowed, an empty group is substituted.
     *
     * @param compiler the schema compiler
     * @param fatal    true if an unresolved reference must always be reported as an error
     * @throws SchemaException if the group cannot be found and no substitute is allowed
     */

    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException {
        if (target == null) {
            // Lookup order is the schema being compiled first, then the super-schema; a name found
            // earlier wins.
            target = compiler.getPreparedSchema().getGroup(getTargetComponentName());
        }
        if (target == null) {
            target = compiler.getConfiguration().getSuperSchema().getGroup(getTargetComponentName());
        }
        if (target == null) {
            String name = getTargetComponentName().getEQName();
            // The empty substitute is made only when dangling references are allowed and the
            // caller did not ask for a fatal result.
            if (compiler.isAllowDanglingReferences() && !fatal) {
                compiler.warning("Unknown model group " + name + " (substituting empty group)", "SXSD1006", this);
                // The substitute carries the referenced name but no particles, so it matches only
                // empty content.
                ModelGroupDefinition decl = new ModelGroupDefinition(getConfiguration(), this);
                decl.setModelGroupName(getTargetComponentName());
                target = decl;
                return;
            }
            throw new SchemaException("Unknown model group " + name, this);

        }
    }

    /**
     * Helper method used when checking that constraint "Particle Derivation OK (All:Element)"
     *
     * @return true if the particle is a pointless particle for the purpose of that constraint
     *         under rule 1 (sub(3) is same as sub(4))
     */

    public boolean isPointless(ModelGroup container) throws MissingComponentException {
        // Only a particle occurring exactly once can be pointless; any other bounds change what
        // the group matches.
        return getMinOccurs() == 1 && getMaxOccurs() == 1 && getGroup().isPointless(container);
    }

    /**
     * Ask if this particle (when minOccurs=maxOccurs=1) matches elements with a given fingerprint,
     * and, if so, ask what the type of the matching element is
     *
     * @param fingerprint the fingerprint of the element name
     * @return the type annotation if the term matches the name; null otherwise
     */

    /*@Nullable*/
    public SchemaType getElementParticleType(int fingerprint) throws MissingComponentException {
        return getGroup().getElementParticleType(fingerprint);
    }

    /**
     * Get an indication of the cardinality of the term in this particle that
     * matches elements with a given fingerprint
     *
     * @param fingerprint the fingerprint of the element name
     * @return the cardinality of this Particle, taking into account minOccurs and maxOccurs as well as the term.
     */

    public int getElementParticleCardinality(int fingerprint) throws MissingComponentException {
        int card = getGroup().getElementParticleCardinality(fingerprint);
        // The group's own cardinality is scaled by this particle's occurrence range; for example
        // an exactly-one element inside a group with maxOccurs 3 becomes one-or-more.
        return Cardinality.multiply(card, computeParticleCardinality(getMinOccurs(), getMaxOccurs()));
    }

    /**
     * Say whether this particle contains an element wildcard, directly or indirectly
     * within the referenced model group.
     *
     * @return true if the model group contains an element wildcard
     * @throws net.sf.saxon.type.MissingComponentException if the particle has not been fully defined
     */

    public boolean containsElementWildcard() throws MissingComponentException {
        return getGroup().containsElementWildcard();
    }

    /**
     * Gather the names of all elements permitted by the referenced model group
     *
     * @param elements the set to which the element names are added
     * @param forUPA   passed on to the model group, which uses it to decide whether wildcards are ignored
     * @throws SchemaException if any error occurs in evaluating the unique particle attribution constraint
     */

    public void gatherAllPermittedElements(IntHashSet elements, boolean forUPA) throws SchemaException {
        getGroup().gatherAllPermittedElements(elements, forUPA);
    }


    /**
     * Mark the vulnerable particles
     */

    public void markVulnerableSubParticles() throws MissingComponentException {
        // The group's particles become vulnerable whenever it can repeat, that is when maxOccurs
        // is above 1 or unbounded (stored as -1).
        getGroup().markVulnerableSubParticles(getMaxOccurs() > 1 || getMaxOccurs() == UNBOUNDED);
    }


    /**
     * Validate the model group particle
     *
     * @param compiler the schema compiler, for recording error messages
     * @return true if the particle is valid
     * @throws SchemaException if validation fails
     */

    public boolean validate(/*@Nullable*/ SchemaCompiler compiler) throws SchemaException {
        // VALIDATING returns false so a reentrant call during a cyclic validation stops instead of
        // recursing forever.
        switch (getValidationStatus()) {
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            case VALIDATING:
                return false;
            default:
                // If the reference is unresolved the cast result is not used; the isResolved check
                // below decides which branch runs.
                ModelGroup decl = (ModelGroup) PreparedSchema.validateReference(this, compiler, false);
                if (isResolved()) {
                    boolean result = decl.validate(compiler);
                    if (result) {
                        if (getMaxOccurs() == UNBOUNDED || getMaxOccurs() > 1) {
                            List<Particle> particles = decl.getParticles();
                            if (!particles.isEmpty()) {
                                Particle first = particles.get(0);
                                // A repeated group whose first particle is itself an xs:all group
                                // is rejected, since an all group may occur at most once.
                                if (first instanceof ModelGroupParticle && first.getTerm() instanceof AllModelGroup) {
                                    compiler.error("A group defined using <xs:all> cannot occur more than once",this);
                                    result = false;
                                }
                            }
                        }
                    }

                    // Repeating groups mark their sub-particles vulnerable even when validation
                    // has just failed.
                    if (getMaxOccurs() > 1 || getMaxOccurs() == UNBOUNDED) {
                        decl.markVulnerableSubParticles(true);
                    }
                    return result;
                } else {
                    setValidationStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
        }
    }


    /**
     * Compile the model group particle (delegates to the term)
     *
     * @throws SchemaException on a failure during compilation
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        ((ModelGroup) getTarget()).compile(compiler);
    }

    /**
     * Get the term in this particle
     *
     * @return the term
     * @throws MissingComponentException if the particle has not been fully defined
     */

    public Term getTerm() throws MissingComponentException {
        return getGroup();
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        getGroup().elaborate(compiler);
    }

    /**
     * Serialize the particle
     */
    @Override
    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("modelGroupParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // Unbounded is stored as -1, so any negative maxOccurs is written as "unbounded".
        serializer.emitAttribute("maxOccurs", getMaxOccurs() < 0 ? "unbounded" : ("" + getMaxOccurs()));
        // A named group definition is written as a reference by id; an anonymous group is written
        // inline.
        if (getGroup() instanceof ModelGroupDefinition) {
            serializer.emitAttribute("ref", serializer.getId(getGroup(), false));
        } else {
            getGroup().serialize(serializer);
        }

        serializer.endElement();
    }


}
