/*
 * Holds one state of a finite state machine for element content models. Its outgoing edges fall
 * into three groups: element-declaration edges looked up by name fingerprint, wildcard edges, and
 * an optional edge taken once a counted repetition reaches its maximum. Schema compilation builds
 * the state through addEdge, which sends each edge to the matching add method and rejects
 * ambiguous content models; the element-versus-wildcard checks apply only under XSD 1.0.
 * Validation calls getTransition with an element fingerprint and tries element edges before
 * wildcards. Optional min/max limits make the state a counting one, while the display and
 * serialize methods report the finished graph.
 */
package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.jiter.ConcatenatingIterable;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.z.IntHashMap;

/*
* A particular state in a FiniteStateMachine
*/

public abstract class AutomatonState implements State {
    /**
     * Not assigned in this class; the constructor hands this state to the machine's
     * allocateStateNumber instead.
     */
    int stateNumber;
    /**
     * Kept in compact form: null with no element edges, the Edge itself for one edge (an Edge is
     * an Iterable<Edge>), and an ArrayList once a second arrives; the methods below branch on
     * which form is present.
     */
    private Iterable<Edge> specificTransitions = null;
    /**
     * Null until the first wildcard edge is added, then an array that grows by one slot per
     * addition; getWildcardEdges hides the null from callers.
     */
    protected Edge[] wildcardEdges;

    /**
     * Edge followed once a counted repetition reaches maxOccurs; getEdges leaves it out, so only
     * displayState, serialize and getMaxTransition expose it.
     */
    private Edge maxTransition;
    private boolean _isFinalState = false;
    /**
     * A min of -1 means the state has no counter; a max of -1 means there is no upper bound.
     */
    private int min = -1, max = -1;

    public static final Edge[] EMPTY_EDGE_ARRAY = new Edge[0];

    public AutomatonState(FiniteStateMachine machine) {
        machine.allocateStateNumber(this);
    }

    public boolean isFinalState() {
        // A counting state whose minOccurs is at least 1 is not final by itself; for example, with
        // min 2 this returns false even when the flag is set. A min of -1 or 0 leaves the flag's
        // answer unchanged.
        return _isFinalState && min < 1;
    }

    public boolean isConditionallyFinalState() {
        return _isFinalState;
    }

    public void setFinalState(boolean finalState) {
        this._isFinalState = finalState;
    }

    public int getStateNumber() {
        return stateNumber;
    }

    public void addSpecificTransition(Edge edge, SchemaCompiler compiler) throws SchemaException {
        ElementDecl decl = (ElementDecl) edge.getTerm();
        int key = decl.getFingerprint();
        // Lookup is by fingerprint, so it also finds a different declaration that shares the same
        // expanded name.
        Edge existing = getSpecificTransition(key);

        // Check for ambiguous content
        if (existing != null) {
            // Two distinct declarations with one name make the model ambiguous; so does one
            // declaration reached through two different particles.
            if (existing.getTerm() != decl) {
                throw new SchemaException("Ambiguous content model, element " +
                    Err.wrap(decl.getDisplayName(), 1) + " appears more than once");
            } else if (existing.getParticle() != null && edge.getParticle() != null &&
                    existing.getParticle() != edge.getParticle()) {
                String message = "Ambiguous content model: element particle " +
                        Err.wrap(decl.getDisplayName(), 1) + " appears in more than one place in the content model";
                String one = termParticleMessage(decl, existing.getParticle());
                String two = termParticleMessage(decl, edge.getParticle());
                // The detail is added only when the two descriptions differ, e.g. one occurrence
                // is direct and the other comes through a substitution group.
                if (!one.equals(two)) {
                    message += ", once " + one + ", and once " + two;
                }
                throw new SchemaException(message);
            }
        }

        // Under XSD 1.0, an element must not also match a wildcard on the same state. Language
        // version XSD10 means 1.0; 1.1 skips this check.
        if (wildcardEdges != null && compiler.getLanguageVersion() == Configuration.XSD10) {
            NamespaceUri uri = decl.getTargetNamespace();
            for (Edge wedge : wildcardEdges) {
                if (((Wildcard) wedge.getTerm()).matches(uri)) {
                    throw new SchemaException("Ambiguous content model, element " +
                            Err.wrap(decl.getDisplayName(), 1) + " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        if (specificTransitions == null) {
            specificTransitions = edge;
        } else {
            // On the second addition the single edge is promoted to a list; later additions append
            // to that list in place.
            if (specificTransitions instanceof Edge) {
                List<Edge> list = new ArrayList<Edge>(4);
                list.add((Edge) specificTransitions);
                list.add(edge);
                specificTransitions = list;
            } else {
                List<Edge> list = (List<Edge>) specificTransitions;
                list.add(edge);
            }
        }
    }

    private String termParticleMessage(ElementDecl term, Particle p) {
        try {
            // When the particle's term has the declaration's own fingerprint, the element was
            // named directly; otherwise it arrived through that term's substitution group.
            if (((ElementDecl) p.getTerm()).getFingerprint() == term.getFingerprint()) {
                return "in its own right";
            } else {
                return "as a member of the substitution group of element " +
                        Err.wrap(((ElementDecl) p.getTerm()).getDisplayName(), 1);
            }
        } catch (MissingComponentException e) {
            // An unresolved component still produces a description, so the ambiguity error is
            // reported instead of being replaced.
            return "indeterminably (" + e.getMessage() + ")";
        }
    }

    /**
     * Add a wildcard transition to the current state. The check against element transitions
     * is only made for XSD 1.0, because XSD 1.1 has no Unique Particle Attribution check.
     */
    public void addWildcardTransition(SchemaCompiler compiler, Edge transition) throws SchemaException {
        // The first wildcard has nothing to overlap with, so this branch only creates the empty
        // array that the append below extends.
        if (wildcardEdges == null) {
            wildcardEdges = EMPTY_EDGE_ARRAY;
        } else {
            Wildcard thiscard = (Wildcard) transition.getTerm();
            for (Edge other : wildcardEdges) {
                if (thiscard.overlaps((Wildcard) other.getTerm())) {
                    throw new SchemaException("Ambiguous content model, there are two <xs:any> wildcards that match overlapping sets of namespaces");
                }
            }
        }
        Wildcard transitionWildcard = (Wildcard) transition.getTerm();
        if (specificTransitions != null && compiler.getLanguageVersion() == Configuration.XSD10) {
            for (Edge other : iterateSpecificTransitions()) {
                if (transitionWildcard.matches(((ElementDecl) other.getTerm()).getTargetNamespace())) {
                    throw new SchemaException("Ambiguous content model, element " +
                            Err.wrap(((ElementDecl) other.getTerm()).getDisplayName(), 1) + " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        // Copies into an array one slot longer and places the new edge last, keeping insertion
        // order, which getTransition follows when it picks the first matching wildcard.
        wildcardEdges = Arrays.copyOf(wildcardEdges, wildcardEdges.length + 1);
        wildcardEdges[wildcardEdges.length - 1] = transition;
    }

    public void setLimits(int min, int max) {
        this.min = min;
        this.max = max;
    }

    int getMinOccurs() {
        return min;
    }

    int getMaxOccurs() {
        return max;
    }

    public boolean requiresCounter() {
        // A state is counting exactly when setLimits gave it a min other than -1.
        return min != -1;
    }

    public Edge getTransition(int token, UserComplexType type) {
        // Element edges take priority, so a name that matches both an element edge and a wildcard
        // takes the element edge.
        Edge sedge = getSpecificTransition(token);
        if (sedge != null) {
            return sedge;
        }

        Configuration config = type.getConfiguration();
        if (wildcardEdges != null && wildcardEdges.length > 0) {
            // The fingerprint becomes a NodeName with an empty prefix for the wildcard test; it is
            // built only when there are wildcards to test.
            NodeName name = new CodedName(token, "", config.getNamePool());
            for (Edge wedge : wildcardEdges) {
                if (((Wildcard) wedge.getTerm()).matches(name, true, config, type)) {
                    return wedge;
                }
            }
        }
        // Null means no edge from this state accepts the element.
        return null;
    }

    private Edge getSpecificTransition(int token) {
        if (specificTransitions != null) {
            for (Edge edge : specificTransitions) {
                if (((ElementDecl)edge.getTerm()).getFingerprint() == token) {
                    return edge;
                }
            }
        }
        return null;
    }

    /**
     * Find the outgoing edge from this automaton state for a given term.
     * @param t the term on the outgoing edge
     * @return the outgoing edge for this term, or null if not found
     */

    Edge getEdge(Term t) {
        // The fingerprint lookup alone could return the edge of another declaration with the same
        // name; the identity check turns that case into null.
        if (t instanceof ElementDecl && specificTransitions != null) {
            Edge e = getSpecificTransition(((ElementDecl)t).getFingerprint());
            if (e != null && e.getTerm() == t) {
                return e;
            } else {
                return null;
            }
        }

        if (t instanceof Wildcard && wildcardEdges != null) {
            for (Edge wildcardEdge : wildcardEdges) {
                // Wildcard edges are found by term identity, not by namespace overlap.
                if (wildcardEdge.getTerm() == t) {
                    return wildcardEdge;
                }
            }
        }

        return null;
    }

    void addEdge(SchemaCompiler compiler, Term t, Particle p, AutomatonState s) throws SchemaException {
        Edge e = new Edge();
        e.setTerm(t);
        e.setParticle(p);
        e.setTargetState(s);

        // Dispatches on the kind of term; a MaxOccursTerm replaces any earlier max edge instead of
        // being added to a collection.
        if (t instanceof ElementDecl) {
            addSpecificTransition(e, compiler);
        } else if (t instanceof Wildcard) {
            addWildcardTransition(compiler, e);
        } else if (t instanceof Edge.MaxOccursTerm) {
            setMaxTransition(e);
        } else {
            throw new IllegalArgumentException("Term must be an ElementDecl or Wildcard");
        }
    }

    public String listAllowedElements() {
        List<String> allowed = new ArrayList<String>(10);
        getAllowedElements(allowed);

        if (allowed.isEmpty()) {
            return "No further elements are allowed at this position";
        } else {
            StringBuilder sb = new StringBuilder(allowed.size() * 30);
            sb.append("Expected");
            // Example: allowed names {u}a and {u}b give "Expected one of: {u}a, {u}b"; a single
            // name drops the words "one of".
            if (allowed.size() > 1) {
                sb.append(" one of");
            }
            sb.append(": ");

            Iterator<String> iter = allowed.iterator();
            while (iter.hasNext()) {
                String s = iter.next();
                sb.append(s);
                if (iter.hasNext()) {
                    sb.append(", ");
                }
            }
            return sb.toString();
        }
    }

    private void getAllowedElements(List<String> list) {
        if (specificTransitions != null) {
            for (Edge edge : iterateSpecificTransitions()) {
                ElementDecl decl = (ElementDecl) edge.getTerm();
                // Clark names carry the namespace in braces, so equal local names from different
                // namespaces stay distinct in the message.
                String name = decl.getComponentName().getClarkName();
                list.add(name);
            }
        }

        if (wildcardEdges != null) {
            for (Edge wildcardEdge : wildcardEdges) {
                Wildcard w = (Wildcard) wildcardEdge.getTerm();
                list.add(w.toString());
            }
        }
    }

    private Iterable<Edge> iterateSpecificTransitions() {
        if (specificTransitions == null) {
            // Lets callers iterate without a null check.
            return Collections.emptyList();
        } else if (specificTransitions instanceof Edge) {
            return specificTransitions;
        } else if (specificTransitionsIsList()) {
            return (List<Edge>) specificTransitions;
        } else {
            return ((IntHashMap<Edge>) specificTransitions).valueSet();
        }
    }

    private boolean specificTransitionsIsList() {
        return specificTransitions instanceof List;
    }

    /**
     * Get all wildcard transitions from this state
     *
     * @return the list of all wildcard edges
     */

    @Override
    public Edge[] getWildcardEdges() {
        return wildcardEdges == null ? EMPTY_EDGE_ARRAY : wildcardEdges;
    }

    @Override
    public Iterable<Edge> getEdges() {
        if (specificTransitions == null) {
            if (wildcardEdges == null) {
                return Collections.emptyList();
            } else {
                return Arrays.asList(wildcardEdges);
            }
        } else {
            if (wildcardEdges == null) {
                return iterateSpecificTransitions();
            } else {
                // Element edges are listed before wildcard edges.
                return new ConcatenatingIterable<Edge>(iterateSpecificTransitions(), Arrays.asList(wildcardEdges));
            }
        }
    }

    public void display(HashMap<AutomatonState, Integer> map) {

        // An empty map marks the outermost call, so the header is printed once per dump.
        if (map.isEmpty()) {
            System.err.println("====== FINITE STATE MACHINE ======");
        }
        // States are numbered in the order they are visited, not by stateNumber.
        int key = map.size();
        map.put(this, key);

        for (Edge edge : getEdges()) {
            String symbol;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl) edge.getTerm();
                symbol = decl.getDisplayName();
            } else {
                Wildcard card = (Wildcard) edge.getTerm();
                symbol = card.toString();
            }
            AutomatonState target = edge.getTargetState();
            int endKey = map.getOrDefault(target, Integer.MIN_VALUE);
            if (endKey == Integer.MIN_VALUE) {
                // An unvisited target gets the next number, map.size(), when the recursive call
                // below registers it, so the edge can be printed before recursing. The walk is
                // depth-first, and the map stops it from repeating on cycles such as loopback
                // edges.
                endKey = map.size();
                System.err.println(key + " " + symbol + " -> " + endKey + finalMarker(target));
                target.display(map);
            } else {
                System.err.println(key + " " + symbol + " -> " + endKey + finalMarker(target));
            }
        }
    }

    private static String finalMarker(AutomatonState state) {
        String finalFlag = "";
        // (F) marks an unconditionally final state; (F?) marks one that is final only once its
        // minimum count has been reached.
        if (state.isFinalState()) {
            finalFlag = "(F)";
        } else if (state.isConditionallyFinalState()) {
            finalFlag = "(F?)";
        }
        return finalFlag;
    }

    public void displayState(Logger err) {
        err.info("State " + stateNumber + finalMarker(this));
        displayLambdaTransitions();

        for (Edge edge : getEdges()) {
            String symbol;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl) edge.getTerm();
                symbol = decl.getDisplayName();
            } else {
                Wildcard card = (Wildcard) edge.getTerm();
                symbol = card.toString();
            }
            AutomatonState target = edge.getTargetState();
            // Limits are printed only on a counting state's loopback edges.
            String counting = requiresCounter() && target == this ? " (min=" + getMinOccurs() + ", max=" + getMaxOccurs() + ")" : "";
            err.info("    " + symbol + counting + " -> " + target.stateNumber + finalMarker(target));
        }

        if (maxTransition != null) {
            AutomatonState target = maxTransition.getTargetState();
            err.info("    onMax" + " -> " + target.getStateNumber() + finalMarker(target));
        }
    }

    /**
     * Does nothing here; displayState calls it before listing edges.
     */
    public void displayLambdaTransitions() {
    }

    public void setMaxTransition(Edge edge) {
        this.maxTransition = edge;
    }

    public Edge getMaxTransition() {
        return maxTransition;
    }


    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("state");
        serializer.emitAttribute("nr", stateNumber + "");
        // Writes the raw flag rather than isFinalState, so a conditionally final state is also
        // marked final="true".
        if (_isFinalState) {
            serializer.emitAttribute("final", "true");
        }
        if (requiresCounter()) {
            serializer.emitAttribute("minOccurs", "" + getMinOccurs());
            // A max of -1 is written as "unbounded".
            serializer.emitAttribute("maxOccurs", getMaxOccurs() == -1 ? "unbounded" : "" + getMaxOccurs());
            if (maxTransition != null) {
                serializer.emitAttribute("afterMax", maxTransition.getTargetState().getStateNumber() + "");
            }
        }

        // Element edges are written before wildcard edges, and the max edge appears only as the
        // afterMax attribute.
        for (Edge edge : iterateSpecificTransitions()) {
            edge.serialize(serializer);
        }

        if (wildcardEdges != null) {
            for (Edge edge : wildcardEdges) {
                edge.serialize(serializer);
            }
        }

        serializer.endElement();
    }
}
