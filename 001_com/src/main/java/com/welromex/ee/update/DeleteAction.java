/*
 * A pending update that deletes one mutable node. The constructor rejects any other node, and
 * apply deletes the node if it is not already deleted, records its root as affected, and drops the
 * parent's type annotation when an element, attribute or text node is removed.
 */
package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

public class DeleteAction extends PendingUpdateAction {

    private final NodeInfo targetNode;

    public static final int PHASE = 5;

    /**
     * Create a DeleteAction
     *
     * @param node the node to be deleted. Must be mutable.
     */

    public DeleteAction(NodeInfo node) {
        targetNode = node;
        // A non-mutable node makes the constructor throw, so every constructed DeleteAction holds
        // a MutableNodeInfo and the casts in apply succeed.
        if (!(node instanceof MutableNodeInfo)) {
            throw new IllegalArgumentException("Attempting to delete a non-updatable node");
        }
    }

    @Override
    public void apply(XPathContext c, Set<MutableNodeInfo> affectedRootSet) throws XPathException {
        if (!((MutableNodeInfo) targetNode).isDeleted()) { // avoid duplicates
            // Kind, parent and root are all read before delete() is called on the node.
            int kind = targetNode.getNodeKind();
            MutableNodeInfo parent = (MutableNodeInfo) targetNode.getParent();
            affectedRootSet.add((MutableNodeInfo) targetNode.getRoot());
            ((MutableNodeInfo) targetNode).delete();
            // For other node kinds the parent's annotation is kept; DeleteExpression skips
            // parentless nodes, so nodes it queues have a parent here.
            if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE || kind == Type.TEXT) {
                parent.removeTypeAnnotation();
            }
        }
    }

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    @Override
    public int getApplyPhase() {
        return PHASE;
    }
}
