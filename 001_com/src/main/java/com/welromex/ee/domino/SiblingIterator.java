/*
 * Walks the children of a node, or the siblings that follow it, through the tree's next[] links,
 * returning matching nodes in document order with their parent already set. The constructor picks
 * the first candidate; next() and hasNext() then follow next[] from that position, treating a link
 * to a lower node number as the end of the sibling chain. The needToAdvance flag records whether
 * nextNodeNr must still be moved past, because it was already returned or failed the test;
 * hasNext() repeats the same walk on a local copy so the iterator's state is unchanged.
 */
package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.z.IntPredicateProxy;

/**
 * Iterate over the children or siblings of a given node
 */

final class SiblingIterator implements AxisIterator, LookaheadIterator {

    /**
     * next[] and nodeKind are read from this tree by node number.
     */
    private final DominoTree tree;
    private int nextNodeNr;
    private final NodeTest test;
    private final DominoNode startNode;
    private final DominoNode parentNode;
    /**
     * The constructor uses this flag; next() and hasNext() do not read it.
     */
    private final boolean getChildren;
    private boolean needToAdvance = false;
    private final IntPredicateProxy matcher;

    /**
     * Create an iterator over the children or siblings of a node
     *  @param doc            the containing document
     * @param node           the node whose children or siblings are required
     * @param nodeTest       test to be applied to each node
     * @param getChildren    true if the children of node are required, false for its following siblings
     */

    SiblingIterator(DominoTree doc, DominoNode node,
                    NodeTest nodeTest, boolean getChildren) {
        tree = doc;
        test = nodeTest;
        matcher = nodeTest.getMatcher(doc);
        startNode = node;
        this.getChildren = getChildren;
        if (getChildren) {
            parentNode = node;
            // For children, the first candidate is the number right after the node.
            nextNodeNr = node.getNodeNr() + 1;
        } else {
            parentNode = node.getParent();
            if (parentNode == null) {
                nextNodeNr = -1;
            } else {
                // A link back to a lower number leads to the parent, so the node has no following
                // sibling.
                nextNodeNr = doc.next[node.getNodeNr()];
                if (nextNodeNr < node.getNodeNr()) {
                    nextNodeNr = -1;
                }
            }
        }
        // A first candidate that fails the test is marked so the first next() skips it rather than
        // returning it.
        if (nextNodeNr >= 0 && nodeTest != null && !matcher.test(nextNodeNr)) {
            needToAdvance = true;
        }
    }

    @Override
    public NodeInfo next() {
        if (needToAdvance) {
            int thisNode = nextNodeNr;
            int[] tNext = tree.next;
            NodeTest nTest = test;
            if (nTest != null) {
                do {
                    // Follows sibling links until a match or until the chain turns back to a lower
                    // number.
                    nextNodeNr = tNext[nextNodeNr];
                } while (nextNodeNr >= thisNode && !matcher.test(nextNodeNr));
            } else {
                do {
                    nextNodeNr = tNext[nextNodeNr];
                } while (tree.getNodeKind(nextNodeNr) == 12);
            }
            // A lower number means the links returned to the parent, so the iteration is finished
            // and stays finished.
            if (nextNodeNr < thisNode) {
                nextNodeNr = -1;
                needToAdvance = false;
                return null;
            }
        }
        if (nextNodeNr == -1) {
            return null;
        }
        // The node being returned must be moved past on the next call.
        needToAdvance = true;
        DominoNode nextNode = tree.getNode(nextNodeNr);
        nextNode.setParentNode(parentNode);
        return nextNode;
    }

    @Override
    public boolean supportsHasNext() {
        return true;
    }

    @Override
    public boolean hasNext() {
        // Works on a copy, so calling hasNext() any number of times does not change what next()
        // returns.
        int n = nextNodeNr;
        if (needToAdvance) {
            NodeTest nTest = test;
            int[] tNext = tree.next;
            if (nTest != null) {
                do {
                    n = tNext[n];
                } while (n >= nextNodeNr && !matcher.test(n));
            } else {
                do {
                    n = tNext[n];
                } while (tree.nodeKind[n] == 12);
            }
            if (n < nextNodeNr) {
                return false;
            }
        }
        return n != -1;
    }
}
