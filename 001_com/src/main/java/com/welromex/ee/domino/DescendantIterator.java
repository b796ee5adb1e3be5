/*
 * Walks the descendants of a start node by scanning node numbers upward from it in the tree's
 * depth array. Each node that passes the node test's integer matcher is returned.
 */
package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.z.IntPredicateProxy;

/**
 * Iterator over the descendant axis.
 */

final class DescendantIterator implements AxisIterator {

    private final DominoTree tree;
    private final DominoNode startNode;
    private int nextNodeNr;
    private final int startDepth;
    private final NodeTest test;
    private final IntPredicateProxy matcher;

    DescendantIterator(DominoTree doc, DominoNode node, NodeTest nodeTest) {
        tree = doc;
        startNode = node;
        test = nodeTest;
        nextNodeNr = node.getNodeNr();
        startDepth = doc.depth[nextNodeNr];
        matcher = test.getMatcher(doc);
    }

    public NodeInfo next() {
        while (true) {
            nextNodeNr = nextNodeNr + 1;
            try {
                // Descendants are taken to fill the consecutive numbers after the start node. So
                // the first number whose depth is not greater than startDepth ends the walk, and
                // so does running past the array end; either way nextNodeNr becomes -1.
                if (tree.depth[nextNodeNr] > startDepth) {
                    if (matcher.test(nextNodeNr)) {
                        return tree.getNode(nextNodeNr);
                    }
                } else {
                    nextNodeNr = -1;
                    return null;
                }
            }
            catch (ArrayIndexOutOfBoundsException err) {
                // ran off the end of the tree
                nextNodeNr = -1;
                return null;
            }
        }
    }
}
