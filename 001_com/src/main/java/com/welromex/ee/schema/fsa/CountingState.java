package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A runtime, immutable pairing of a counting AutomatonState with the number of occurrences seen so
 * far. Each increment returns a new state (or this one, once an unbounded count has reached
 * minOccurs) instead of mutating this one.
 */
public class CountingState implements State {

    private final AutomatonState automatonState;
    private final int counter;

    public CountingState(AutomatonState as, int startFrom) {
        automatonState = as;
        counter = startFrom;
    }

    public State incrementCounter() throws ValidationException {
        int max = automatonState.getMaxOccurs();
        // When the next occurrence reaches max, control moves to the max transition's target if
        // one exists. For example, with max=3 and counter=2, the third occurrence exits through
        // onMax.
        if (max != -1 && counter + 1 == max) {
            Edge maxTransition = automatonState.getMaxTransition();
            if (maxTransition != null) {
                return maxTransition.getTargetState();
            }

        } else if (max != -1 && counter == max) {
            ValidationFailure failure = new ValidationFailure(
                    "Too many occurrences of repeating element: found " + (counter + 1) + " occurrences but maxOccurs is " + max);
            failure.setConstraintReference(1, "cvc-particle", "2.2");
            throw failure.makeException();

        }
        // With no upper bound, every count from minOccurs on behaves the same, so the counter
        // stops there; this keeps the states reachable through the loopback edge finite.
        if (max == -1 && counter >= automatonState.getMinOccurs()) {
            return this;
        }
        return new CountingState(automatonState, counter + 1);
    }

    public void testMinimumReached() throws ValidationException {
        int min = automatonState.getMinOccurs();
        if (counter < min) {
            ValidationFailure failure = new ValidationFailure(
                    "Too few occurrences of repeating element: found " + counter + " occurrences but minOccurs is " + min);
            failure.setConstraintReference(1, "cvc-particle", "2.1");
            throw failure.makeException();
        }
    }

    @Override
    public Edge getTransition(int token, UserComplexType type) {
        return automatonState.getTransition(token, type);
    }

    @Override
    public boolean isFinalState() {
        // The state is final only once the minimum count is met, even if the underlying state is
        // conditionally final.
        return automatonState.isConditionallyFinalState() && counter >= automatonState.getMinOccurs();
    }

    public AutomatonState getUnderlyingState() {
        return automatonState;
    }

    @Override
    public CharSequence listAllowedElements() {
        return automatonState.listAllowedElements();
    }

    @Override
    public Edge[] getWildcardEdges() {
        Edge[] baseEdges = automatonState.getWildcardEdges();
        // Until min is reached, edges that leave the state are hidden. When every edge is kept,
        // the shared base array is returned without copying.
        if (counter < automatonState.getMinOccurs()) {
            // Cannot exit the state; return only loopback transitions
            int keep = 0;
            for (Edge baseEdge : baseEdges) {
                if (baseEdge.getTargetState() == automatonState) {
                    keep++;
                }
            }
            if (keep == baseEdges.length) {
                return baseEdges;
            }
            Edge[] newEdges = new Edge[keep];
            int j = 0;
            for (Edge baseEdge : baseEdges) {
                if (baseEdge.getTargetState() == automatonState) {
                    newEdges[j++] = baseEdge;
                }
            }
            return newEdges;
        } else if (automatonState.getMaxOccurs() == -1 || counter < automatonState.getMaxOccurs()) {
            return baseEdges;
        } else {
            // Cannot make a loopback transition
            int keep = 0;
            for (Edge baseEdge : baseEdges) {
                if (baseEdge.getTargetState() != automatonState) {
                    keep++;
                }
            }
            if (keep == baseEdges.length) {
                return baseEdges;
            }
            Edge[] newEdges = new Edge[keep];
            int j = 0;
            for (Edge baseEdge : baseEdges) {
                if (baseEdge.getTargetState() != automatonState) {
                    newEdges[j++] = baseEdge;
                }
            }
            return newEdges;
        }
    }

    @Override
    public Iterable<Edge> getEdges() {
        Iterable<Edge> baseEdges = automatonState.getEdges();
        List<Edge> newEdges = new ArrayList<>();
        for (Edge baseEdge : baseEdges) {
            if (baseEdge.getTargetState() == automatonState) {
                // We are able to make a loopback edge if the counter has not reached the max
                if (automatonState.getMaxOccurs() == -1 ||
                        counter < automatonState.getMaxOccurs()) {
                    newEdges.add(baseEdge);
                }
            } else {
                // We are able to make a non-loopback edge if the counter has reached the min
                if (counter >= automatonState.getMinOccurs()) {
                    newEdges.add(baseEdge);
                }
            }
        }
        return newEdges;

    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal only when they share the same underlying state by identity and
        // have the same counter value, which is consistent with hashCode.
        return obj instanceof CountingState &&
                ((CountingState) obj).automatonState == automatonState &&
                ((CountingState) obj).counter == counter;
    }

    @Override
    public int hashCode() {
        return automatonState.hashCode() ^ counter;
    }
}
