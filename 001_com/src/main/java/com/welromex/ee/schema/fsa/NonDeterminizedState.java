package com.welromex.ee.schema.fsa;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal representation of a state in a Finite State Automaton
 * This class represents the initial non-deterministic finite state automaton
 * only. The converted deterministic finite state automaton is represented
 * by class DeterminizedState.
 */
public class NonDeterminizedState extends AutomatonState {

    /*
     *  the lambda transitions (epsilon transitions) - these are the states that can be reached
     * from this state without consuming any input
     */
    private transient List<AutomatonState> lambdaTransitions = null;


    /**
     * Creates a new state of the given finite state machine
     *
     * @param machine the machine to which this state belongs
     */
    public NonDeterminizedState(FiniteStateMachine machine) {
        super(machine);
    }

    /**
     * Add a lambda transition to another state. If that state is final, this state
     * becomes final too.
     *
     * @param newState - the state reachable by the lambda transition
     */

    public void addLambdaTransition(AutomatonState newState) {
        // Finality spreads backwards along lambda edges only when the edge is added, so a target
        // must already be final when the edge is created. compileParticle relies on this by
        // building backwards from the end.
        if (newState.isFinalState()) {
            setFinalState(true);
        }
        if (lambdaTransitions == null) {
            lambdaTransitions = new ArrayList<AutomatonState>(3);
        }
        // Duplicates are dropped, so adding the same lambda edge twice has no effect.
        if (!lambdaTransitions.contains(newState)) {
            lambdaTransitions.add(newState);
        }
    }

    /**
     * Returns null when the state has no lambda transitions; callers must check for that.
     */
    public List<AutomatonState> getLambdaTransitions() {
        return lambdaTransitions;
    }



    /**
     * Display the lambda transitions
     */
    @Override
    public void displayLambdaTransitions() {
        if (lambdaTransitions != null) {
            StringBuilder sb = new StringBuilder(64);
            sb.append("   lambda transitions -> ");
            for (int i=0; i<lambdaTransitions.size(); i++) {
                sb.append(lambdaTransitions.get(i).stateNumber + (i < lambdaTransitions.size()-1 ? ", " : ""));
            }
            System.err.println(sb);
        }
    }
}
