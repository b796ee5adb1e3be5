package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.Term;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * This class represents a state in a determinized FSA
 */
public class DeterminizedState extends AutomatonState {
    /**
     * Set representing the set of non-determinized states that map to this state,
     * as a sorted list of state numbers.
     */
    private transient IntSet provenance = null;

    /**
     * The constructor takes responsibility for allocating a state number
     * @param machine the finite state machine that this state will be a part of
     */
    public DeterminizedState(FiniteStateMachine machine) {
        super(machine);
    }

    /**
     * Set the provenance for this determinized state
     * @param provenance the set of joinable states for this determinized state.
     */
    public void setProvenance(IntSet provenance) {
        this.provenance = provenance;
    }

    /**
     * Get the provenance for this determinized state
     * @return the set of joinable states for this determinized state.
     */
    public IntSet getProvenance() {
        return provenance;
    }

    /**
     * Get all the terms used by a set of joinable non-determinized states
     *
     * @param nfsa the non-determinized automaton from which these states were clones
     * @return the set of terms used on edges from any of the provenance states. This will contain
     * element declarations (not @maxOccurs) and wildcards, and the terms may be duplicated if
     * the programmer has duplicated elements in the schema.
     */

    Set<Term> originalTerms(FiniteStateMachine nfsa) {
        // The HashSet removes terms that are the same object. Duplicate declarations in the schema
        // that are distinct objects remain separate entries.
        Set<Term> terms = new HashSet<>(10);
        for (IntIterator p = provenance.iterator(); p.hasNext(); ) {
            NonDeterminizedState orig = (NonDeterminizedState)nfsa.getState(p.next());
            for (Edge e : orig.getEdges()) {
                terms.add(e.getTerm());
            }
        }
        return terms;
    }

    /**
     * Compute the set of next states for a given term and particle
     *
     * @param pair the term and its particle
     * @param nfsa the non-determinized automaton from which this determinized automaton was derived
     * @return the set of next states
     */

    Set<AutomatonState> reachableStates(FiniteStateMachine.TermParticlePair pair, FiniteStateMachine nfsa) {
        Set<AutomatonState> result = new HashSet<>(5);
        for (IntIterator p = provenance.iterator(); p.hasNext(); ) {
            NonDeterminizedState n = (NonDeterminizedState)nfsa.getState(p.next());
            // The MaxOccursTerm pairs follow each source state's onMax edge. All other terms must
            // match both the term and the exact particle, so the same element reached through
            // different particles yields different target sets.
            if (pair.term instanceof Edge.MaxOccursTerm) {
                Edge onmax = n.getMaxTransition();
                if (onmax != null) {
                    result.add(onmax.getTargetState());
                }

            } else {
                Edge e = n.getEdge(pair.term);
                if (e != null && e.getParticle() == pair.particle) {
                    result.add(e.getTargetState());
                }
            }
        }
        return result;
    }


}
