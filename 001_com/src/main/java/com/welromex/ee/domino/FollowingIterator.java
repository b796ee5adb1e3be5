package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.z.IntPredicateProxy;

/**
 * Iterate over the following axis of a given node, in document order.
 */

final class FollowingIterator implements AxisIterator {

    private final DominoTree tree;
    private final DominoNode startNode;
    private int nextNodeNr;
    private final NodeTest test;
    private final IntPredicateProxy matcher;

    /**
     * Create an iterator over the following axis
     *
     * @param doc                the containing document
     * @param node               the node whose following nodes are required
     * @param nodeTest           test to be applied to each node
     * @param includeDescendants true if the descendants of the start node are to be included; this
     *                           is the case when the axis is taken for an attribute or namespace
     *                           node of the start element
     */

    FollowingIterator(DominoTree doc, DominoNode node, NodeTest nodeTest, boolean includeDescendants) {
        tree = doc;
        test = nodeTest;
        matcher = nodeTest.getMatcher(doc);
        startNode = node;
        int nodeNr = node.getNodeNr();
        if (includeDescendants) {
            // Positioned on the start node itself, so the first node tested is nodeNr + 1, its
            // first descendant if it has any.
            nextNodeNr = nodeNr;
        } else {
            // Every node numbered after the end of the start node's subtree follows it. The end
            // is found from the next sibling of the node, or of its nearest ancestor that has one;
            // next() advances before testing, so the position is set one before that sibling.
            int n = nodeNr;
            while (true) {
                int nextSib = doc.next[n];
                if (nextSib < 0 || doc.depth[n] == 0) {
                    // -1 marks the iterator as exhausted: the climb reached the root, or there is
                    // no next link, so nothing follows the start node.
                    nextNodeNr = -1;
                    break;
                } else if (nextSib > n) {
                    // For example, a start node 5 whose next sibling is 9 sets the position to 8,
                    // so next() tests 9 first.
                    nextNodeNr = nextSib - 1;
                    break;
                } else {
                    // A link that is not above n points back up the tree, so the search climbs to
                    // that node and looks for its next sibling.
                    n = nextSib;
                }
            }
        }
    }

    @Override
    public NodeInfo next() {
        if (nextNodeNr < 0) {
            return null;
        }
        // Node numbers run in document order up to the count of nodes, so a plain count upwards
        // visits the following nodes in order.
        int last = tree.getNumberOfNodes();
        while (++nextNodeNr < last) {
            if (matcher.test(nextNodeNr)) {
                return tree.getNode(nextNodeNr);
            }
        }
        // Once exhausted, later calls return null at once without scanning again.
        nextNodeNr = -1;
        return null;
    }
}
