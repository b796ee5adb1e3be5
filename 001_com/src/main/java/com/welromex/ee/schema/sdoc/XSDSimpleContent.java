/*
 * Handles an xs:simpleContent element: it allows only an id attribute and checks its children
 * against a three-state table in which state 1 is the only accepting state.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:simpleContent elements in schema
*/

public class XSDSimpleContent extends SchemaElement {

    public XSDSimpleContent() {
    }


    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = new String[]{"id"};
        allowAttributes(atts, allowed);
        processId();
    }


    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    // Content model state tables; the terms are fingerprints of xs:* element names
    private final static int[] state0terms = new int[]{593, 616, 578};
    /**
     * From state 0 either of the first two terms goes to state 1 and the third to state 2, where
     * one of those two terms still reaches 1; state 1 has no transitions. So exactly one is
     * required, optionally preceded by the third, and an empty element is rejected.
     */
    private final static int[] state0targets = new int[]{1, 1, 2};
    private final static int[] state1terms = new int[]{};
    private final static int[] state1targets = new int[]{};
    private final static int[] state2terms = new int[]{593, 616};
    private final static int[] state2targets = new int[]{1, 1};
    private final static int[][] stateTerms = new int[][]{state0terms, state1terms, state2terms};
    private final static int[][] stateTargets = new int[][]{state0targets, state1targets, state2targets};

    @Override
    protected boolean isFinalState(int state) {
        return (state == 1);
    }

}
