package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.Type;

/**
 * Class ReplaceValueAction represents a replace value of a node request.
 */
public class ReplaceValueAction extends PendingUpdateAction {

    private final UnicodeString content;
    private final MutableNodeInfo targetNode;

    ReplaceValueAction(UnicodeString content, MutableNodeInfo targetNode) {
        this.content = content;
        this.targetNode = targetNode;
    }

    /**
     * The target keeps its identity and position. Element, text and attribute targets lose their
     * type annotation because the old type no longer describes the new value. The root is recorded
     * so later processing can revisit every tree this action touched.
     */
    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet) {
        // Replace the value of the target node. The updated node is retained, with its node identity,
        // and its parent/child/sibling relationships, but its string value is replaced.
        NodeInfo root = targetNode.getRoot();
        targetNode.replaceStringValue(content);
        int kind = targetNode.getNodeKind();
        if (kind == Type.ELEMENT || kind == Type.TEXT || kind == Type.ATTRIBUTE) {
            targetNode.removeTypeAnnotation();
        }
        affectedRootSet.add((MutableNodeInfo) root);
    }

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    @Override
    public int getApplyPhase() {
        // Element targets use a different apply phase (4) from all other node kinds (1).
        return targetNode.getNodeKind() == Type.ELEMENT ? 4 : 1;
    }
}
