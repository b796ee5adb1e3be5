package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.Type;

/**
 * A rename node action
 */
public class RenameAction extends PendingUpdateAction {

    private final NodeInfo node;
    private final NodeName newName;
    private final boolean inherit;

    /**
     * Phase 0: renames of elements, processing instructions and attributes without a parent
     * element run before every other phase.
     */
    private static final int PHASE = 0;

    /**
     * Create an action to rename a node (element, attribute, or processing instruction)
     * @param node the node to be renamed
     * @param newName the new name
     * @param inherit set to true if namespaces are to be inherited
     */

    RenameAction(NodeInfo node, NodeName newName, boolean inherit) {
        this.node = node;
        // The name is stored after passing through fixNodeName.
        this.newName = fixNodeName(newName);
        this.inherit = inherit;
    }

    /**
     * Used for element and processing-instruction renames, and for renames of attributes that have
     * no parent element; other attribute renames are applied by the element's attribute pass.
     */
    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet) {
        // The root is recorded before the rename, so the tree's indexes are reset afterwards.
        affectedRootSet.add((MutableNodeInfo)node.getRoot());
        ((MutableNodeInfo)node).rename(newName, inherit);
        int kind = node.getNodeKind();
        // Only elements and attributes carry a type annotation; a renamed one loses it.
        if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE) {
            ((MutableNodeInfo) node).removeTypeAnnotation();
        }
    }

    /**
     * Get the target node of the action, that is to say, the node whose name is changed by the action.
     * @return the target node
     */
    @Override
    public NodeInfo getTargetNode() {
        return node;
    }

    /**
     * Get the new name to be given to the node.
     * @return the name to be allocated to the node
     */

    public NodeName getNewName() {
        return newName;
    }

    /**
     * Ask in what XQuery Update "phase" the action should be applied
     * @return the phase; rename actions are applied first
     */
    @Override
    public int getApplyPhase() {
        return PHASE;
    }

    /**
     * Also passed to the attribute pass when it performs attribute renames.
     */
    public boolean isInheritNamespaces() {
        return inherit;
    }

}
