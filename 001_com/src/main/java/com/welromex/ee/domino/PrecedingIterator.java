package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.z.IntPredicateProxy;

/**
 * Iterate over the preceding axis of a given node, returning nodes in reverse document order.
 * Ancestors are skipped unless the preceding-or-ancestor axis is wanted.
 */

final class PrecedingIterator implements AxisIterator {

    private final DominoTree tree;
    private final DominoNode startNode;
    private int nextNodeNr;
    private int nextAncestorNr;
    private final NodeTest test;
    private final IntPredicateProxy matcher;
    private final boolean includeAncestors;

    /**
     * Create an iterator over the preceding axis
     *
     * @param doc              the containing document
     * @param node             the node whose preceding nodes are required
     * @param nodeTest         test to be applied to each node
     * @param includeAncestors true if the ancestors of the start node are to be included
     */

    PrecedingIterator(DominoTree doc, DominoNode node, NodeTest nodeTest, boolean includeAncestors) {
        tree = doc;
        test = nodeTest;
        matcher = nodeTest.getMatcher(doc);
        startNode = node;
        this.includeAncestors = includeAncestors;
        // next() decrements before testing, so the start node itself is never returned. Its
        // descendants have higher numbers and are never reached.
        nextNodeNr = node.getNodeNr();
        // The nearest ancestor still to be met; it is moved up one level each time the count
        // reaches it.
        nextAncestorNr = doc.getParentNodeNr(nextNodeNr);
    }

    @Override
    public NodeInfo next() {
        // Node 0 is still tested, since the decrement happens inside the loop.
        while (nextNodeNr > 0) {
            nextNodeNr--;
            // Nodes before the start node are either preceding nodes or ancestors; the ancestors
            // are met in turn, nearest first, as the numbers fall.
            if (nextNodeNr == nextAncestorNr) {
                // Moving to the next ancestor here keeps the test above correct for the rest of
                // the downward count.
                nextAncestorNr = tree.getParentNodeNr(nextNodeNr);
                if (!includeAncestors) {
                    continue;
                }
            }
            if (matcher.test(nextNodeNr)) {
                return tree.getNode(nextNodeNr);
            }
        }
        // Setting -1 makes later calls skip the loop and return null.
        nextNodeNr = -1;
        return null;
    }
}
