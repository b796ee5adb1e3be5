package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.z.IntPredicateProxy;

/**
 * Iterate over the "preceding-sibling" of a given node, returning nodes in
 * reverse document order.
 */

final class PrecedingSiblingIterator implements AxisIterator {

    private final DominoTree document;
    private final DominoNode startNode;
    private int nextNodeNr;
    private final NodeTest test;
    private final DominoNode parentNode;
    private final IntPredicateProxy matcher;

    /**
     * Create an iterator over the preceding-sibling axis
     *
     * @param doc      the containing document
     * @param node     the node whose preceding-siblings are required
     * @param nodeTest test to be applied to each node
     */

    PrecedingSiblingIterator(DominoTree doc, DominoNode node, NodeTest nodeTest) {
        document = doc;
        // Builds the prior-sibling index that next() reads through document.prior, so it must
        // exist before the first call.
        document.ensurePriorIndex();
        test = nodeTest;
        matcher = nodeTest.getMatcher(doc);
        startNode = node;
        // Starts at the node itself, so the first step in next() moves to its prior sibling and
        // the start node is never returned.
        nextNodeNr = node.getNodeNr();
        parentNode = node.getParent();
    }

    /**
     * Return the next node in the iteration, or null if there are no more
     */

    @Override
    public NodeInfo next() {
        // A negative number marks the end of the axis, so calls after exhaustion return null
        // without reading the index.
        if (nextNodeNr < 0) {
            return null;
        }
        do {
            nextNodeNr = document.prior[nextNodeNr];
            if (nextNodeNr < 0) {
                return null;
            }
        } while (!matcher.test(nextNodeNr));
        DominoNode next = document.getNode(nextNodeNr);
        // Every preceding sibling shares the start node's parent, so that parent is set on each
        // node returned.
        next.setParentNode(parentNode);
        return next;
    }

}
