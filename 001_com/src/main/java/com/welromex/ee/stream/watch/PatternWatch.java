package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * A watch whose selection is defined by a pattern. If an anchor node has been set, the pattern is
 * matched relative to the anchor node, so only nodes within the subtree of the anchor are selected.
 */
public abstract class PatternWatch extends AbstractWatch {

    /**
     * The selection must be set before any node is offered or any kind is queried. Only toString
     * copes with null.
     */
    private Pattern selection;
    private FleetingParentNode anchorNode;

    /**
     * Set the pattern that defines which nodes the watch selects
     *
     * @param selection the pattern
     */
    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    /**
     * Get the pattern that defines which nodes the watch selects
     *
     * @return the pattern
     */
    public Pattern getSelection() {
        return selection;
    }

    @Override
    public void setAnchorNode(FleetingParentNode anchor) {
        this.anchorNode = anchor;
    }

    @Override
    public FleetingParentNode getAnchorNode() {
        return anchorNode;
    }

    /**
     * A node is selected if it matches the pattern; when an anchor node is set, the pattern is
     * matched beneath the anchor.
     */
    @Override
    public boolean matchesNode(FleetingNode node, XPathContext context) throws XPathException {
        if (anchorNode == null) {
            return selection.matches(node, context);
        } else {
            // With an anchor, a node outside the anchor's subtree is rejected even if the pattern
            // alone would match it.
            return selection.matchesBeneathAnchor(node, anchorNode, context);
        }
    }

    @Override
    public boolean matchesNodesOfKind(UType kind) {
        // The watch manager uses this answer to decide whether to build text and attribute nodes
        // at all.
        return selection.getUType().overlaps(kind);
    }

    public String toString() {
        return getClass().getSimpleName() + " " + selection;
    }
}
