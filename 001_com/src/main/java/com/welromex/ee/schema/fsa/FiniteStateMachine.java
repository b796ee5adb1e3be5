package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.SequenceModelGroup;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.lib.Logger;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.jiter.MonoIterator;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntRangeSet;
import net.sf.saxon.z.IntSet;

/**
 * The FiniteStateMachine class representing an XSD particle or content model
 */
public class FiniteStateMachine {

    private int statesUsed = 0;
    private AutomatonState initialState;
    /**
     * Grown by doubling in allocateStateNumber; slots from statesUsed upward are unused, so
     * lookups must stay below getNumberOfStates().
     */
    private AutomatonState[] states = new AutomatonState[20];
    /**
     * Every (term, particle) pair that labels some transition; determinize tries each one from
     * every deterministic state.
     */
    private final Set<TermParticlePair> alphabet = new HashSet<>(20);
    private Wildcard openContentWildcard = null;
    private boolean openContentInterleaved = false;
    private final UserComplexType complexType;

    /**
     * The initial state is created first, so it always takes state number 0 through
     * allocateStateNumber.
     */
    public FiniteStateMachine(UserComplexType type, boolean determinized) {
        complexType = type;
        if (determinized) {
            initialState = new DeterminizedState(this);
        } else {
            initialState = new NonDeterminizedState(this);
        }
    }

    void allocateStateNumber(AutomatonState state) {
        // Doubling happens only when full; the array starts at 20 so statesUsed is never 0 here,
        // e.g. 20 states grow to 40 slots.
        if (statesUsed > states.length - 1) {
            states = Arrays.copyOf(states, statesUsed * 2);
        }
        states[statesUsed] = state;
        // State numbers are dense and in creation order, so states[n].stateNumber == n always
        // holds.
        state.stateNumber = statesUsed++;
    }

    public UserComplexType getComplexType() {
        return complexType;
    }

    public int getNumberOfStates() {
        return statesUsed;
    }

    public AutomatonState getInitialState() {
        return initialState;
    }

    public void setInitialState(AutomatonState initialState) {
        this.initialState = initialState;
    }

    public AutomatonState getState(int number) {
        return states[number];
    }

    public void setOpenContentWildcard(Wildcard wildcard, boolean interleaved) {
        openContentWildcard = wildcard;
        openContentInterleaved = interleaved;
    }

    /**
     * Construct a finite state machine that matches a supplied content model. The returned machine
     * represents an NFSA: in any non-deterministic choices such as a choice between two particles in a choice
     * group, or a choice between two matching wildcards, it must be assumed that any one of the
     * available alternative predecessor states is taken.
     * @param compiler the schema compiler
     * @param particle the particle to be compiled
     * @param endState the state reached after matching this particle.
     * @param subjectType the complex type that contains this particle
     * @param machine the finite-state machine under construction
     * @return a (predecessor) state from which this particle must be matched.
     * @throws net.sf.saxon.type.SchemaException if the schema is invalid
     * @throws net.sf.saxon.type.MissingComponentException if a component reference in the schema cannot be resolved
     */

    public static NonDeterminizedState compileParticle(SchemaCompiler compiler, Particle particle, NonDeterminizedState endState,
                                       UserComplexType subjectType, FiniteStateMachine machine)
            throws SchemaException, MissingComponentException {

        // The machine is built backwards: each step returns a predecessor state from which the
        // rest leads to endState.
        NonDeterminizedState n = endState;
        int max = particle.getMaxOccurs();
        int min = particle.getMinOccurs();

        // Loops are unrolled into copies for model groups, for occurrences of at most one, or for
        // a vulnerable particle with min != max; otherwise a single counting state enforces the
        // limits.
        if (!(particle.getTerm() instanceof ElementDecl) && !(particle.getTerm() instanceof Wildcard) || min <= 1 && max <= 1 || min != max && particle.isVulnerable()) {
            int[] limits = compiler.getOccurrenceLimits();
            // Limits beyond the compiler's configured bounds are relaxed so unrolling stays
            // bounded; only maxOccurs becomes unbounded (-1), while minOccurs is clamped to
            // limits[0].
            if (max >  limits[1]) {
                compiler.warning("maxOccurs value of " + max +
                                         " treated as unbounded", "SXSD1012", subjectType);
                max = -1;
            }
            if (min >  limits[0]) {
                compiler.warning("minOccurs value of " + min +
                                         " treated as " + limits[0], "SXSD1012", subjectType);
                min = limits[0];
            }

            if (max == -1) {
                // maxOccurs="unbounded": generate a loop so that the content can be matched repeatedly
                NonDeterminizedState t = new NonDeterminizedState(machine);
                // The term is compiled to lead into t, and t has a lambda edge back to b, so after
                // one match the term can be matched again or left through b's lambda edge to n.
                NonDeterminizedState b = compileTerm(compiler, particle, t, subjectType, machine);
                b.addLambdaTransition(n);
                t.addLambdaTransition(b);
                n = b;


            } else if (!(particle.getTerm() instanceof AllModelGroup)) {
                // AllElement Model Groups must not be cloned, instead a special state is implemented
                // on the standard state machines

                int limit = max - min;
                // Builds max-min optional copies, each able to skip straight to endState. For
                // example min=2, max=5 gives three optional copies followed by two required ones.
                for (int i = 0; i < limit; i++) {
                    NonDeterminizedState b = compileTerm(compiler, particle, n, subjectType, machine);
                    b.addLambdaTransition(endState);
                    n = b;
                }
            }
            int count = min;
            // Required copies come in front of the optional ones because construction runs
            // backwards from the end.
            for (int i = 0; i < count; i++) {
                n = compileTerm(compiler, particle, n, subjectType, machine);
            }
            return n;

        } else {
            // enforce the occurrence limits during the actual transition;  by doing this we reduce the
            // number of states by recycling them.

            NonDeterminizedState t = new NonDeterminizedState(machine);
            // The counting state loops on the term back to itself and enforces min and max when
            // the transition is made.
            compileCountingTerm(particle, t, min, max, subjectType, compiler, machine);
            if (min == max) {
                // the counting state may only be left once maxOccurs has been reached
                Edge leavingEdge = new Edge();
                leavingEdge.setTerm(Edge.MaxOccursTerm.getInstance());
                leavingEdge.setTargetState(n);
                t.setMaxTransition(leavingEdge);
                
                // With min == max the only way out is the max-occurs edge, so finality is copied
                // from the target instead of coming through a lambda edge.
                t.setFinalState(n.isFinalState());
                // The synthetic max-occurs term joins the alphabet so determinization also creates
                // transitions on it.
                machine.alphabet.add(new TermParticlePair(Edge.MaxOccursTerm.getInstance(), Edge.MAX_OCCURS_PARTICLE));

            } else {
                t.addLambdaTransition(n);
            }
            // The first occurrence is a normal copy leading into the counting state; later
            // occurrences loop on t.
            NonDeterminizedState start = compileTerm(compiler, particle, t, subjectType, machine);
            if (min == 0) {
                // the particle is optional: it may be skipped entirely
                start.addLambdaTransition(n);
            }
            return start;
        }
    }

    /**
     * Add a term to an automaton without occurrence constraints (minOccurs=maxOccurs=1)
     *
     * @param compiler    schema compiler
     * @param particle    the containing particle
     * @param endState    the state reached after matching this term. This may be a state reached after matching
     *                    any suffix.
     * @param subjectType the containing complex type
     * @param machine     the finite-state machine under construction
     * @return the state from which the term is reachable.
     * @throws net.sf.saxon.type.MissingComponentException if a component reference in the schema cannot be resolved
     */

    private static NonDeterminizedState compileTerm(
            SchemaCompiler compiler, Particle particle, NonDeterminizedState endState,
            UserComplexType subjectType, FiniteStateMachine machine)
            throws SchemaException, MissingComponentException {

        Term term = particle.getTerm();
        if (term instanceof Wildcard) {
            machine.alphabet.add(new TermParticlePair(term, particle));
            NonDeterminizedState b = new NonDeterminizedState(machine);

            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setParticle(particle);
            edge.setTargetState(endState);

            b.addWildcardTransition(compiler, edge);
            return b;
        } else if (term instanceof ElementDecl) {
            // store the alphabet.
            machine.alphabet.add(new TermParticlePair(term, particle));
            NonDeterminizedState b = new NonDeterminizedState(machine);
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setParticle(particle);
            edge.setTargetState(endState);

            b.addSpecificTransition(edge, compiler);

            int fp = ((ElementDecl)term).getFingerprint();

            // Each substitution group member that differs from the head by fingerprint gets its
            // own edge to the same target, with the same particle. Every member, including the
            // head, is registered against the subject type.
            for (ElementDecl elem : ((ElementDecl)term).getSubstitutionGroupMembers()) {

                if (elem.getFingerprint() != fp) {
                    edge = new Edge();
                    edge.setTerm(elem);

                    // store the alphabet.
                    machine.alphabet.add(new TermParticlePair(elem, particle));

                    edge.setParticle(particle);
                    edge.setTargetState(endState);
                    b.addSpecificTransition(edge, compiler); 
                }
                elem.registerComplexTypeUsingThisElement(subjectType);
            }
            return b;
        } else if (term instanceof ChoiceModelGroup || term instanceof AllModelGroup) {
            NonDeterminizedState b = new NonDeterminizedState(machine);
            for (Particle p : ((ModelGroup) term).getParticles()) {
                // Every alternative shares endState and is entered by a lambda edge, which makes
                // the choice nondeterministic; an all group is approximated the same way.
                NonDeterminizedState c = compileParticle(compiler, p, endState, subjectType, machine);
                b.addLambdaTransition(c);
            }
            return b;
        } else if (term instanceof SequenceModelGroup || term instanceof ModelGroupDefinition) {
            NonDeterminizedState n = endState;
            List<Particle> reversedParticles = new ArrayList<>(10);
            // The order is reversed because construction runs backwards: the last particle must be
            // compiled first, against endState.
            for (Particle p : ((ModelGroup) term).getParticles()) {
                reversedParticles.add(0, p);
            }
            for (Particle p : reversedParticles) {
                n = compileParticle(compiler, p, n, subjectType, machine);
            }
            return n;
        } else {
            throw new IllegalStateException("Unknown type of term " + term.getClass());
        }
    }


    /**
     * Add a term to a numeric counting automaton
     *
     * @param particle      the particle being compiled
     * @param countingState the counting state; each match of the term leads back to this state
     * @param min           the minimum occurrences required
     * @param max           the maximum occurrences allowed
     * @param subjectType   the containing complex type
     * @param compiler      the schema compiler
     * @param machine       the finite-state machine under construction
     * @throws net.sf.saxon.type.MissingComponentException if a component reference in the schema cannot be resolved
     */
    private static void compileCountingTerm(Particle particle, NonDeterminizedState countingState, int min, int max,
                                            UserComplexType subjectType, SchemaCompiler compiler, FiniteStateMachine machine) throws SchemaException, MissingComponentException {


        Term term = particle.getTerm();
        Edge edge;

        // store the alphabet.
        machine.alphabet.add(new TermParticlePair(term, particle));

        edge = new Edge();
        edge.setTerm(term);
        edge.setParticle(particle);
        edge.setTargetState(countingState);

        // Limits are stored on the state itself; transitions back into it are counted against
        // them.
        countingState.setLimits(min, max);

        if (term instanceof ElementDecl) {
            // Create an edge to recognize the current particle
            countingState.addSpecificTransition(edge, compiler);

            // Make edges to recognize substitutes
            int fp = ((ElementDecl)term).getFingerprint();

            for (ElementDecl elem : ((ElementDecl)term).getSubstitutionGroupMembers()) {
                if (elem.getFingerprint() != fp) {

                    // store the alphabet.
                    machine.alphabet.add(new TermParticlePair(elem, particle));

                    edge = new Edge();
                    edge.setParticle(particle);
                    edge.setTerm(elem);
                    edge.setTargetState(countingState);

                    countingState.addSpecificTransition(edge, compiler);
                }
                elem.registerComplexTypeUsingThisElement(subjectType);
            }
        } else {
            // Anything that is not an element declaration is treated as a wildcard here, because
            // compileParticle sends only element and wildcard terms to this method.
            countingState.addWildcardTransition(compiler, edge);
        }
    }


    /**
     * Display the state machine as an aid to diagnosis
     */
    public void display(Logger err) {
        err.info("Initial state: " + initialState.stateNumber);
        for (int i = statesUsed - 1; i >= 0; i--) {
            states[i].displayState(err);
        }
    }



    /**
     * Determines if the content model of the derived type is a restriction
     * of the content model of the base type.
     *
     * @return null if the check is successful; otherwise a reason for the rejection
     */
    public static String subsumesMachine(FiniteStateMachine base,
                                         FiniteStateMachine sub,
                                         SchemaCompiler compiler) {


        // A product construction over pairs of (base state, derived state); every derived
        // transition must be matched by a base transition from the paired state.
        List<State[]> unprocessed = new ArrayList<>(30);
        List<State[]> processed = new ArrayList<>(30);
        Set<State> finalDerivedStates = new HashSet<>(30); //Stores final states of the restriction type

        // If the empty string is accepted by the subtype, first, check if the
        // base type also accepts the empty string. If not immediately return
        // a reason saying the base DFA does not subsume the derived one.

        if(sub.initialState.isFinalState() && sub.initialState.getMinOccurs() <= 0 ) {
            finalDerivedStates.add(sub.initialState);
            if(!base.initialState.isFinalState() || sub.initialState.getMinOccurs() > 0 ) {
                return "The derived type permits empty content, but the base type does not";
            }
        }

        // initialize
        State[] initialPair = new State[]{base.getInitialState(), sub.getInitialState()};
        unprocessed.add(initialPair);

        // Work Queue
        while (!unprocessed.isEmpty()) {

            State[] p = unprocessed.get(0);
            State baseState = p[0];
            State derivedState = p[1];

            // go through all edges of the derived type
            for (Edge derivedEdge : derivedState.getEdges()) {
                // This is not null, it has been already validated
                State newDerivedState;
                try {
                    newDerivedState = derivedEdge.makeTransition(derivedState);
                } catch (ValidationException e) {
                    // Transitions out of the derived machine come from its own edges, so a failure
                    // there is treated as impossible rather than as a rejection.
                    throw new AssertionError("Invalid derived transition");
                }
                if (newDerivedState.isFinalState()) finalDerivedStates.add(newDerivedState);

                Edge baseEdge = null;

                if (!(derivedEdge.getTerm() instanceof ElementDecl)) { // wildcard edge.
                    // check if there is an edge in the base type
                    Edge[] baseEdges = baseState.getWildcardEdges();
                    boolean foundWildcard = false;
                    String s = null;

                    // does any of the wildcardTransitions in the base type match
                    // the wildcard transition in the derived type?
                    for (Edge baseEdge1 : baseEdges) {
                        baseEdge = baseEdge1;
                        try {
                            // The first base wildcard that accepts the derived edge is used; s
                            // keeps the last reason so it can be reported if none accepts.
                            s = baseEdge.matches(derivedEdge, compiler);
                        } catch (MissingComponentException e) {
                            return "Cannot prove the restriction is valid, because there are missing schema components. " + e.getMessage();
                        }

                        if (s == null) {
                            foundWildcard = true;
                            break;
                        }
                    }

                    if (!foundWildcard) {
                        return "The restricted type allows xs:any content that is not allowed by the base type. " + s;
                    }
                } else {
                    // element transition
                    baseEdge = baseState.getTransition(((ElementDecl)derivedEdge.getTerm()).getFingerprint(), base.complexType);
                    // Stays "No match" when the base has no transition for the name, so both that
                    // case and the reason from matches() go through the switch below.
                    String s = "No match";
                    if (baseEdge != null) {
                        try {
                            s = baseEdge.matches(derivedEdge, compiler);
                        } catch (MissingComponentException e) {
                            return "Cannot prove the restriction is valid, because there are missing schema components. " + e.getMessage();
                        }
                    }

                    if (s != null) switch (s) {
                        case "No match":
                            return "The restricted type allows element " + ((ElementDecl)derivedEdge.getTerm()).getDisplayName() + " where the base type does not";
                        case "Not final":
                            return "The restricted type allows the content to finish after element " + ((ElementDecl)derivedEdge.getTerm()).getDisplayName() + " where the base type does not";
                        default:
                            return "The definition of element " + ((ElementDecl)derivedEdge.getTerm()).getDisplayName() +
                                    " differs between the restricted type and the base type. " + s;
                    }
                }

                // found a match
                boolean foundExistingPair = false;

                // the "next" pair of ( baseState, derivedState)
                State[] end;

                try {
                    // Failing to take the base transition means a counting limit in the base was
                    // exceeded on a path the derived type allows.
                    end = new State[]{baseEdge.makeTransition(baseState), newDerivedState};
                } catch (ValidationException e) {
                    return "Occurrence limits on the restricted type exceed those on base type";
                }


                // is this pair already processed or in the queue?
                // this is necessary to avoid infinite recursion
                // check if the queue contains this pair.

                for (State[] anUnprocessed : unprocessed) {
                    // States are compared with equals(), and the pair lists are scanned linearly,
                    // so each check costs time in proportion to the number of pairs seen.
                    if (anUnprocessed[0].equals(end[0]) && anUnprocessed[1].equals(end[1])) {
                        foundExistingPair = true;
                        break;
                    }
                }

                for (State[] aProcessed : processed) {
                    if (aProcessed[0].equals(end[0]) && aProcessed[1].equals(end[1])) {
                        foundExistingPair = true;
                        break;
                    }
                }

                // if we found a new pair, remember that fact
                if (!foundExistingPair) {
                    unprocessed.add(end);
                }

            } // end of for each edge

            // The head is removed only after its edges are handled, so a new pair equal to the
            // current one is still found in unprocessed and not queued again.
            unprocessed.remove(0);
            processed.add(p);

        } // end of while unprocessed is not empty



        // Every final state of the derived type reached while walking the pairs must be
        // paired only with final states of the base type.

        for (State e : finalDerivedStates) {
            // This runs after the walk because a derived final state can pair with several base
            // states; every one of them must be final.
            Iterator<State[]> processedPairIterator = processed.iterator();
            boolean unfound= false;
            while(processedPairIterator.hasNext()) {
                State[] pair= processedPairIterator.next();
                if(pair[1].equals(e) && !pair[0].isFinalState()) {
                    unfound= true;
                    break;
                }
            }
            if(unfound) {
                return  "The restricted type allows a final state that is not allowed by the base type";
            }
        }

        return null;
    }


    /**
     * Constructs a Deterministic finite state automaton (DFA) from an NFA
     * using the subset construction rule.
     * <p/>
     * Each state of the DFA corresponds to the lambda closure of a set of NFA states.
     * The initial state is the lambda closure of the NFA's initial state; a DFA state is
     * final if one of the NFA states it is made from is (conditionally) final. For each
     * DFA state and each member of the NFA's alphabet, the target state is the lambda closure
     * of the set of NFA states reachable by that transition.
     *
     * @param compiler the schema compiler
     * @param nfsa     the non-deterministic machine
     * @return the constructed DeterminizedState machine
     */
    public static FiniteStateMachine determinize(SchemaCompiler compiler, FiniteStateMachine nfsa) throws SchemaException {

        // Create new state machine for deterministic state machine
        FiniteStateMachine dfsa = new FiniteStateMachine(nfsa.complexType, true);
        // The open content settings are copied unchanged; determinization changes only the states.
        dfsa.setOpenContentWildcard(nfsa.openContentWildcard, nfsa.openContentInterleaved);
        LinkedList<AutomatonState> unmarkedStatesOfD = new LinkedList<>();

        // Temporary map from the set of NFA state numbers to the corresponding deterministic state
        HashMap<IntSet, AutomatonState> statesOfD = new HashMap<>(20);

        // the initial state of the deterministic machine
        DeterminizedState initialD = (DeterminizedState)dfsa.getInitialState();

        // the Initial state of the new deterministic machine
        initialD.setProvenance(lambdaClosure(new MonoIterator<>(
                nfsa.getInitialState())));
        // Set the final state of the deterministic machine if one of the ingredient
        // states of the determinate machine is a final state of the base machine
        initialD.setFinalState(containsFinalState(nfsa, initialD.getProvenance()));

        // The initial state takes its limits from the NFA's initial state alone, whereas later
        // states use getOccurrenceLimits over their closure.
        initialD.setLimits(nfsa.getInitialState().getMinOccurs(), nfsa.getInitialState().getMaxOccurs());

        // add this to set of unmarked states
        unmarkedStatesOfD.add(initialD);
        // Closures are IntSets of NFA state numbers and act as map keys, so equal closures share
        // one deterministic state.
        statesOfD.put(initialD.getProvenance(), initialD);

        // the work queue
        while (!unmarkedStatesOfD.isEmpty()) {
            DeterminizedState x =
                    (DeterminizedState)unmarkedStatesOfD.pollFirst();

            // go through all elements in the alphabet.
            for (TermParticlePair pair : nfsa.alphabet) {

                Particle particle = pair.particle;
                Term term = pair.term;

                // get a set of reachable states -> delta(x, edge)
                Set<AutomatonState> reached = x.reachableStates(pair, nfsa);
                // An empty result adds no edge; the deterministic state simply has no transition
                // for that pair.
                if (reached.isEmpty()) {
                    continue;
                }

                // construct a set of primitive nodes
                // E(delta(x,  alpha))
                IntSet key = lambdaClosure(reached.iterator());
                DeterminizedState dy = (DeterminizedState) statesOfD.get(key);
                if (dy == null) {
                    // this set of states has not been seen before:
                    // create a new deterministic state for it
                    dy = new DeterminizedState(dfsa);
                    dy.setProvenance(key);
                    dy.setFinalState(containsFinalState(nfsa, key));
                    // Takes the limits of the first state in the closure that has any (min != -1);
                    // the others are ignored, and (-1, -1) means no counting.
                    int[] limits = getOccurrenceLimits(nfsa, key);
                    dy.setLimits(limits[0], limits[1]);
                    unmarkedStatesOfD.add(dy);
                    statesOfD.put(key, dy);
                }
                x.addEdge(compiler, term, particle, dy);

            }

            // End of for each input in alphabet
        }  // end of while

        // Clean up and free memory.
        for (int i = dfsa.getNumberOfStates()-1; i >= 0; i--) {
            ((DeterminizedState)dfsa.getState(i)).setProvenance(null);
        }

        // return the deterministic state machine
        return dfsa;
    }

    /**
     * @param machine the machine on which the search is to be carried out
     * @param states  A set of primitive nodes
     * @return Returns true if any of the provided states is a (conditionally) final state
     *         of the machine
     */
    private static boolean containsFinalState(FiniteStateMachine machine, IntSet states) {
        IntIterator i = states.iterator();
        while (i.hasNext()) {
            int state = i.next();
            if (machine.getState(state).isConditionallyFinalState()) {
                return true;
            }
        }
        return false;
    }

    private static int[] getOccurrenceLimits(FiniteStateMachine machine, IntSet states) {
        IntIterator i = states.iterator();
        while (i.hasNext()) {
            int state = i.next();
            AutomatonState aState = machine.getState(state);
            if (aState.getMinOccurs() != -1) {
                return new int[]{aState.getMinOccurs(), aState.getMaxOccurs()};
            }
        }
        return new int[]{-1, -1};
    }

    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }

    public boolean isOpenContentInterleaved() {
        return openContentInterleaved;
    }


    /**
     * Compute &lambda;-closure(T) where T is a given set of states: the set of all members of T, augmented by all states
     * reachable from a member of T by following zero or more &lambda; transitions (&lambda; = empty string)
     *
     * @param T_iter iterator over the states of T
     * @return Returns a set of states that are reachable via lambda transitions
     */
    private static IntSet lambdaClosure(
            Iterator<AutomatonState> T_iter) {
        Stack<AutomatonState> stack = new Stack<AutomatonState>();
        IntRangeSet result = new IntRangeSet();
        while (T_iter.hasNext()) {
            NonDeterminizedState state = (NonDeterminizedState)T_iter.next();
            result.add(state.stateNumber);
            stack.push(state);
        }
        while (!stack.isEmpty()) {
            NonDeterminizedState s = (NonDeterminizedState)stack.pop();
            List<AutomatonState> transitions = s.getLambdaTransitions();
            if (transitions != null) {
                for (AutomatonState t : transitions) {
                    // add returns true only for a new member, so each state is pushed at most once
                    // and cycles of lambda edges still terminate.
                    if (result.add(t.stateNumber)) {
                        // true means the set changed
                        stack.push(t);
                    }
                }
            }
        }
        return result;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("finiteStateMachine");
        serializer.emitAttribute("initialState", initialState.getStateNumber()+"");
        for (int s=0; s<statesUsed; s++) {
            states[s].serialize(serializer);
        }
        serializer.endElement();
    }

    /**
     * This is a pair class created for package scope use only
     */
    protected static class TermParticlePair {
        /**
         * @param t sets the value of the top level Term (particle) of the term
         * @param p sets the value of the particle associated with the term.
         */
        TermParticlePair(Term t, Particle p) {
            term = t;
            particle = p;
        }

        /**
         * @param obj - Pair to be compared with our own
         * @return Returns a boolean stating if both the pair are identical
         */
        @Override
        public boolean equals(Object obj) {
            // Identity comparison on purpose: the same term used by two different particles gives
            // two separate alphabet entries.
            return obj instanceof TermParticlePair &&
                    term    == ((TermParticlePair)obj).term &&
                    particle== ((TermParticlePair)obj).particle;
        }

        @Override
        public int hashCode() {
            return term.hashCode() ^ particle.hashCode();
        }

        public Term term;
        public Particle particle;
    }


}
