package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.UserComplexType;

/**
 * The State interface is an abstraction of the automaton states, including the suffix state, which does not have self-transitions
 */
public interface State {

    /**
     * Gets the edges of this state.
     * @return the list of edges; never null
     */
    Iterable<Edge> getEdges();

    /**
     * Get the transition taken from this state on the given token.
     *
     * @param token the element name code to be checked against the element transitions of the current state
     * @param currentComplexType the complex type whose content is being matched
     *
     * @return the edge, if we find a transition labelled with this token, or null
     *         if no such transition exists.
     */
    Edge getTransition(int token, UserComplexType currentComplexType);

    /**
     * Get the wildcard transitions of this state. Wildcard transitions reside on a separate array of
     * transitions, and whenever the getTransition method returns a null edge, then the array of wildcard transitions
     * needs to be scanned for matching on the wildcard transition available at the node.
     *
     * @return an array of Edge containers that can hold wildcard transitions, if any; otherwise a zero-length array.
     *         The return value is never null.
     */
    Edge[] getWildcardEdges();


    /**
     * Test if this state is a final state, that is, whether the content may end in this state.
     *
     * @return true if this is a final state
     */
    boolean isFinalState();

    /**
     * List the elements allowed in this state, for use in diagnostics
     */

    CharSequence listAllowedElements();
}
