package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.Unique;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.Wildcard;

import java.util.Iterator;

import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.jiter.MonoIterator;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Class representing an edge in a finite state automaton used for
 * schema validation.
 *
 */
public class Edge implements Iterable<Edge> {

    private Term term;              // the term to be matched to the start element of the substructure
    private Particle particle;
    private AutomatonState targetState;

    /**
     * Set the state that this edge leads to
     * @param targetState the state reached via this edge
     */

    public void setTargetState(AutomatonState targetState) {
        this.targetState = targetState;
    }

    /**
     * Get the state that this edge leads to
     *
     * @return the target state of the transition
     */

    public AutomatonState getTargetState() {
        return targetState;
    }


    /**
     * Follow the edge to find the new state
     * @param previousState the current state before following the edge
     * @return the new state after following the edge
     * @throws ValidationException if there are problems determining the new state
     */

    public State makeTransition(State previousState) throws ValidationException {
        // A CountingState wraps the real state and carries an occurrence count; a repeated
        // particle loops back to its own underlying state, so reaching the same target means one
        // more occurrence rather than a new state.
        if (previousState instanceof CountingState) {
            // we are in a counting state, and all additional occurrences of this particle must lead back to the counting state itself
            if (((CountingState)previousState).getUnderlyingState() == targetState) {
                return ((CountingState)previousState).incrementCounter();
            } else {
                // counting of the previous particle is complete
                ((CountingState)previousState).testMinimumReached();
            }
        }
        // A state that needs counting is entered with count 1, because taking this edge is the
        // first occurrence; otherwise the shared target state object is returned unchanged.
        if (targetState.requiresCounter()) {
            return new CountingState(targetState, 1);
        } else {
            return targetState;
        }
    }

    /**
     * Set the component of the schema tree mapped to this edge
     * @param term The term (element, wildcard, etc) represented by this edge
     */

    public void setTerm(Term term) {
        this.term = term;
    }

    /**
     * Get the component of the schema tree mapped to this edge
     *
     * @return The term (element, wildcard, etc) represented by this edge.
     */

    public Term getTerm() {
        return term;
    }


    /**
     * Set the particle to which this edge corresponds
     * @param particle the particle corresponding to this edge
     */

    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    /**
     * Get the particle to which this edge corresponds
     *
     * @return the corresponding particle (or null if not applicable)
     */

    public Particle getParticle() {
        return particle;
    }


    /**
     * Test whether an edge in a derived content model is a valid restriction of this edge
     * @param derivedEdge the edge in the derived content model
     * @param compiler the schema compiler, used for warnings
     * @return null if the edges match, otherwise a message explaining why not
     * @throws MissingComponentException if a required schema component is missing
     */

    public String matches(Edge derivedEdge, SchemaCompiler compiler) throws MissingComponentException {

        // Identical terms (the same declaration or wildcard object) are trivially a valid
        // restriction, so no further checks are needed.
        if (term == derivedEdge.term) {
            return null;
        }

        if (term instanceof ElementDecl && derivedEdge.term instanceof ElementDecl) {
            // Element declarations can only correspond if their names (fingerprints) are equal;
            // different names never match, whatever their types.
            if (((ElementDecl) term).getFingerprint() != ((ElementDecl) derivedEdge.term).getFingerprint()) {
                return "No match";
            }
            ElementDecl base = (ElementDecl) term;
            ElementDecl derived = (ElementDecl) derivedEdge.term;
            SchemaType b = base.getType();
            SchemaType d = derived.getType();
            if (derived.isNillable() && !base.isNillable()) {
                return "The element in the derived type is nillable but the corresponding element in the base type is not";
            }
            // A fixed value in the base must be kept in the derived element with an equal value; a
            // derived element may add a fixed value where the base has none.
            if (base.getFixedValue() != null) {
                if (derived.getFixedValue() == null) {
                    return "The element in the base type has a fixed value, but the corresponding element in derived type does not";
                }
                if (!SimpleTypeComparison.getInstance().equal(derived.getFixedValue(), base.getFixedValue())) {
                    return "The element in the derived type has a different fixed value from the corresponding element in the base type";
                }
            }
            boolean ok = true;
            String reason = null;
            // A simple derived type is checked by the simple-type derivation rule, which returns a
            // reason string that is appended to the message on failure.
            if (d.isSimpleType()) {
                reason = UserSimpleType.isTypeDerivationOK((SimpleType)d, b, 0);
                ok = reason == null;
            } else {
                // For a complex type, walk up the derived type's base chain; every step must be a
                // restriction until the base type is reached. An extension step, or running off
                // the top of the chain, means the type is not validly derived.
                while (true) {
                    if (b.isSameType(d)) {
                        break;
                    }
                    // derivation by restriction
                    if (d.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                        ok = false;
                        break;
                    }
                    d = d.getBaseType();
                    if (d == null) {
                        ok = false;
                        break;
                    }
                }
            }
            if (!ok) {
                return "The type of the element in the restricted content model is not validly derived from the type of the corresponding element in the base content model" +
                        (reason == null ? "" : ". " + reason);
            }
            // This repeats the earlier fixed value check with the arguments swapped; it is only
            // reached when that check passed.
            if (base.getFixedValue() != null) {
                if (!SimpleTypeComparison.getInstance().equal(base.getFixedValue(), derived.getFixedValue())) {
                    return "The fixed value of the element in the base content model is not reflected in the corresponding element of the restricted content model";
                }
            }

            // Identity constraints are compared only by how many of each kind (unique, key,
            // keyref) exist; the derived element must have at least as many of each kind as the
            // base.
            int baseUniqueCount = 0;
            int baseKeyCount = 0;
            int baseKeyRefCount = 0;
            int derivedUniqueCount = 0;
            int derivedKeyCount = 0;
            int derivedKeyRefCount = 0;

            for (IdentityConstraintReference icr : base.getIdentityConstraints()) {
                IdentityConstraint ic = icr.getTarget();
                if (ic instanceof Unique) {
                    baseUniqueCount++;
                } else if (ic instanceof Key) {
                    baseKeyCount++;
                } else if (ic instanceof KeyRef) {
                    baseKeyRefCount++;
                }
            }
            for (IdentityConstraintReference icr : derived.getIdentityConstraints()) {
                IdentityConstraint ic = icr.getTarget();
                if (ic instanceof Unique) {
                    derivedUniqueCount++;
                } else if (ic instanceof Key) {
                    derivedKeyCount++;
                } else if (ic instanceof KeyRef) {
                    derivedKeyRefCount++;
                }
            }

            if (baseUniqueCount > derivedUniqueCount) {
                return "Element in base content model has a uniqueness constraint that is not present in the corresponding element of the restricted content model";
            }
            if (baseKeyCount > derivedKeyCount) {
                return "Element in base content model has a key constraint that is not present in the corresponding element of the restricted content model";
            }
            if (baseKeyRefCount > derivedKeyRefCount) {
                return "Element in base content model has a keyref constraint that is not present in the corresponding element of the restricted content model";
            }
            // The counts cannot prove the constraints are equivalent, so whenever the base has any
            // identity constraint a warning is issued even when the counts are satisfied.
            if (baseUniqueCount > 0 || baseKeyCount > 0 || baseKeyRefCount > 0) {
                compiler.warning(
                        "Saxon is not able to verify that the identity constraints defined on element " + base.getDisplayName() + " are compatible between the base type and the derived type",
                        "SXSD1009", derived);
            }

            // If the derived edge can end the content model, the base edge must be able to end it
            // too, either unconditionally or conditionally (for example while a count is below
            // maxOccurs); otherwise the derived type would accept sequences the base rejects.
            if (derivedEdge.getTargetState().isFinalState() && !getTargetState().isFinalState() && !getTargetState().isConditionallyFinalState()) {
                return "Not final";
            }

            // Each bit set in the base block mask must also be set in the derived mask. For
            // example, base 0b011 with derived 0b001 leaves 0b010, which is rejected.
            if ((base.getBlock() & ~derived.getBlock()) != 0) {
                return "The disallowed substitutions of the element in the restricted content model (@block) must be a superset of those in the base content model";
            }

            if (!base.hasSameTypeTable(derived)) {
                return "The type table of the element in the restricted content model must be the same as the type table of the element in the base content model";
            }

            return null;

        } else if (term instanceof Wildcard && derivedEdge.term instanceof ElementDecl &&
                ((Wildcard) term).matches(((ElementDecl) derivedEdge.term).getTargetNamespace())) {
            // An element replacing a wildcard is accepted whatever the processContents mode.
            // Problems found under strict or lax mode are reported as warnings, never as a failure
            // message.
            String mode = ((Wildcard)term).getProcessContents();
            PreparedSchema schema = compiler.getPreparedSchema();
            // Under skip the element is never validated against a global declaration, so there is
            // nothing to compare.
            if (mode.equals("skip")) {
                return null;
            } else if (mode.equals("strict")) {
                ElementDecl globalEl = schema.getElementDecl(((ElementDecl) derivedEdge.term).getComponentName());
                if (globalEl == null) {
                    compiler.warning("There is no global element declaration named " + Err.wrap(((ElementDecl) derivedEdge.term).getDisplayName()) +
                                ", so the strict wildcard in the base type can never be satisfied", "SXSD1003",
                                        (ElementDecl) derivedEdge.term);
                    return null;
                }
                SchemaType globalType = globalEl.getType();
                SchemaType localType = ((ElementDecl) derivedEdge.term).getType();
                // Walk up the local type's restriction chain looking for the global element's
                // exact type object. The walk stops at the first step that is not a restriction.
                while (localType != null) {
                    if (localType == globalType) {
                        return null;
                    }
                    // derivation by restriction
                    if (localType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                        break;
                    }
                    localType = localType.getBaseType();
                }
                // Not derived by restriction
                compiler.warning("The type of the local element declaration named " + Err.wrap(((ElementDecl) derivedEdge.term).getDisplayName()) +
                            " is not derived by restriction from that of the global element with the same name, so the strict wildcard in the base type can never be satisfied", "SXSD1011",
                                    (ElementDecl) derivedEdge.term);
                return null;
            } else if (mode.equals("lax")) {
                ElementDecl globalEl = schema.getElementDecl(((ElementDecl) derivedEdge.term).getComponentName());
                // Under lax mode a missing global declaration is acceptable, because lax
                // processing does no validation when no declaration is found.
                if (globalEl == null) {
                    return null;
                }
                SchemaType globalType = globalEl.getType();
                SchemaType localType = ((ElementDecl) derivedEdge.term).getType();
                while (localType != null) {
                    if (localType == globalType) {
                        return null;
                    }
                    // derivation by restriction
                    if (localType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                        break;
                    }
                    localType = localType.getBaseType();
                }
                // Not derived by restriction
                compiler.warning("The type of the local element declaration named " + Err.wrap(((ElementDecl) derivedEdge.term).getDisplayName()) +
                            " is not derived by restriction from that of the global element with the same name, so the lax wildcard in the base type can never be satisfied", "SXSD1011",
                                    (ElementDecl) derivedEdge.term);
                return null;

            }
            // This is reached only for a processContents value other than skip, strict or lax, and
            // it accepts the element.
            return null;
        } else if (term instanceof Wildcard && derivedEdge.term instanceof Wildcard) {
            // The derived wildcard's namespace set must be a subset of the base wildcard's set.
            if (!((Wildcard) derivedEdge.term).isSubset((Wildcard) term, compiler.getNamePool())) {
                return "The xs:any wildcard in the restricted type allows namespaces that are not permitted by the wildcard in the base type";
            }
            // A positive result means the base wildcard is stricter than the derived one, which a
            // restriction may not be.
            if (((Wildcard)term).compareStrength((Wildcard)derivedEdge.term) > 0) {
                return "The xs:any wildcard in the restricted type has a processContents that is less strict than the processContents in the base type";
            }
            return null;
        }

        // Any other pairing of terms, for example an element in the base against a wildcard in the
        // derived type, is not a valid restriction.
        return "No match";

    }

    /**
     * An instance of this class is used as the Term for the artificial edge that leads to
     * the "final states" in a counting FSA for particles with maxOccurs>1
     */

    public static class MaxOccursTerm implements Term {
        /**
         * The private constructor and static instance make this a singleton, so the artificial
         * term can be recognised by identity.
         */
        private MaxOccursTerm(){}
        private final static MaxOccursTerm THE_INSTANCE = new MaxOccursTerm();
        public static MaxOccursTerm getInstance() {
            return THE_INSTANCE;
        }
    }


    /**
     * The artificial particle for the counting edge; its term is always the MaxOccursTerm
     * singleton.
     */
    public static class MaxOccursParticle extends ModelGroupParticle {
        public MaxOccursParticle() {super(null, null);}
        private final static MaxOccursParticle THE_INSTANCE = new MaxOccursParticle();
        public static MaxOccursParticle getInstance() {
            return THE_INSTANCE;
        }
        @Override
        public Term getTerm() {
            return MaxOccursTerm.getInstance();
        }
    }

    /**
     * The MaxOccursParticle is a particle used for performing counting transitions.
     */

    public static final MaxOccursParticle MAX_OCCURS_PARTICLE = new MaxOccursParticle();


    @Override
    public Iterator<Edge> iterator() {
        // An edge iterates as a single-item sequence containing itself, so a lone edge can be used
        // wherever a collection of edges is expected.
        return new MonoIterator<Edge>(this);
    }


    /**
     * Output the edge details in diagnostic form.
     *
     * @param serializer output destination
     * @throws XPathException if the output cannot be written
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("edge");
        // The term is cast to SchemaComponent, so a term that is not a schema component causes a
        // ClassCastException here.
        serializer.emitAttribute("term", serializer.getId((SchemaComponent) term, false));
        serializer.emitAttribute("to", targetState.getStateNumber() + "");
        serializer.endElement();
    }

}
