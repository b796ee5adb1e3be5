package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.UserComplexType;

import java.util.Collections;

/**
 * A State that can only accept a suffix
 */
public class SuffixState implements State {
    /**
     * A singleton with no state of its own; use getInstance().
     */
    private SuffixState() {
    }

    public static SuffixState getInstance() {
        return THE_INSTANCE;
    }

    private static final SuffixState THE_INSTANCE = new SuffixState();

    /**
     * @param token the element name code to be checked against the element transitions of the current state
     * @param currentComplexType the complex type whose content is being matched
     * @return null as no element is allowed
     */
    @Override
    public Edge getTransition(int token, UserComplexType currentComplexType) {
        return null;
    }

    @Override
    public boolean isFinalState() {
        // Always final, since nothing is left to match; with no edges of any kind, any further
        // element is rejected.
        return true;
    }

    @Override
    public CharSequence listAllowedElements() {
        return "";
    }

    @Override
    public Edge[] getWildcardEdges() {
        return new Edge[0];
    }

    @Override
    public Iterable<Edge> getEdges() {
        return Collections.emptyList();
    }
}
