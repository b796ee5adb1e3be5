package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

public class InsertAction extends PendingUpdateAction {

    /**
     * Nodes are inserted in the order of this array.
     */
    private final  NodeInfo[] content;
    private final MutableNodeInfo targetNode;
    private final int position;
    private final boolean inheritNamespaces;

    /**
     * Create an InsertAction
     *
     * @param content         the content to be inserted.
     * @param targetNode      the node into which (or beside which) the insertion is to be made
     * @param position        code for the relative position where the nodes are to be inserted
     * @param inheritNamespaces true if the inserted nodes are to inherit namespaces from their new parent
     */

    public InsertAction(NodeInfo[] content, MutableNodeInfo targetNode, int position, boolean inheritNamespaces) {
        this.content = content;
        this.targetNode = targetNode;
        this.position = position;
        this.inheritNamespaces = inheritNamespaces;
    }

    @Override
    public void apply(XPathContext c, Set<MutableNodeInfo> affectedRootSet) throws XPathException {
        // Mutability is checked when the action is applied, not when it is created.
        if (!targetNode.getTreeInfo().isMutable()) {
            throw new XPathException("Attempting to update a non-updatable element", "SXUP0081");
        }
        // Only inserted element or text nodes change the receiver's content model. For example,
        // content of one comment and one element sets the flag when the element is reached;
        // attributes, comments or processing instructions alone leave it false.
        boolean affectsType = false;
        for (NodeInfo node : content) {
            int kind = node.getNodeKind();
            if (kind == Type.ELEMENT || kind == Type.TEXT) {
                affectsType = true;
                break;
            }
        }

        // First-child, last-child and "into" change the target's own children, so the target's
        // annotation is dropped. Before and after change the parent's children, so the parent's
        // annotation is dropped instead.
        switch (position) {

            case 131: // insert as first child
                targetNode.insertChildren(content, true, inheritNamespaces);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            case 132: // insert as last child
            // "Insert into" is applied exactly like "insert as last child".
            case 135: // insert into
                targetNode.insertChildren(content, false, inheritNamespaces);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            case 133: // insert before
                targetNode.insertSiblings(content, true, inheritNamespaces);
                if (affectsType) {
                    ((MutableNodeInfo) targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            case 134: // insert after
                targetNode.insertSiblings(content, false, inheritNamespaces);
                if (affectsType) {
                    ((MutableNodeInfo) targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            default:
                // An unknown code throws before the root is recorded, so affectedRootSet is left
                // unchanged.
                throw new UnsupportedOperationException("Unknown insert position " + position);
        }
        // The root is recorded only after a successful insertion.
        affectedRootSet.add((MutableNodeInfo) targetNode.getRoot());
    }

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    @Override
    public int getApplyPhase() {
        // "Insert into" reports phase 1; every other position reports phase 2.
        return (position == 135 ? 1 : 2);
    }

}
