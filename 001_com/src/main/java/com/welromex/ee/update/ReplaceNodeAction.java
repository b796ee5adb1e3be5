package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * Pending update action representing the replacement of a target node by a sequence of nodes
 */

public class ReplaceNodeAction extends PendingUpdateAction {

    private final NodeInfo[] content;
    private final MutableNodeInfo targetNode;
    private final boolean inherit;

    /**
     * Constructor
     *
     * @param content    the content to replace the target node
     * @param targetNode the target node to be replaced
     * @param inherit  true if the content nodes may inherit namespace bindings from their new parent
     */

    ReplaceNodeAction(NodeInfo[] content, MutableNodeInfo targetNode, boolean inherit) {
        this.content = content;
        this.targetNode = targetNode;
        this.inherit = inherit;
    }

    /**
     * Apply the update to a particular target document
     *
     * @param context the dynamic evaluation context
     * @param affectedRootSet the set of root nodes affected by updates. This method
     *                        may add the root of any tree that is subject to updates to this set
     */

    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet)
            throws XPathException {
        // The tree's mutability is checked before any node in it is changed.
        if (!targetNode.getTreeInfo().isMutable()) {
            throw new XPathException("Attempting to update a non-updatable element", "SXUP0081");
        }
        // The root and parent are read before replace() changes the tree around the target.
        NodeInfo docRoot = targetNode.getRoot();
        MutableNodeInfo parentNode = (MutableNodeInfo)targetNode.getParent();
        // If an earlier action in the same update list deleted the target or its parent, this
        // action does nothing. It raises no error and does not record the root.
        if (parentNode.isDeleted() || targetNode.isDeleted()) {
            // nothing to replace if the target or its parent has already been deleted
            return;
        }
        // The inherit flag controls whether the inserted nodes take on namespace bindings from the
        // parent.
        targetNode.replace(content, inherit);
        affectedRootSet.add((MutableNodeInfo) docRoot);
        // The parent's children have changed, so its type annotation is dropped.
        parentNode.removeTypeAnnotation();
    }

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    public NodeInfo[] getNewContent() {
        return content;
    }

    @Override
    public int getApplyPhase() {
        return 3;
    }
}
