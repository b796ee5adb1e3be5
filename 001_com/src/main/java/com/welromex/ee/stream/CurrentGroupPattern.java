package com.welromex.ee.stream;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.type.UType;

/**
 * The streaming pattern for current-group() within the action of a streamed xsl:for-each-group.
 * The watch using it is anchored on each member of the group in turn, and the pattern matches the
 * anchor node itself: so every member of the current group is selected.
 */
public class CurrentGroupPattern extends Pattern {

    /**
     * One shared instance serves every use; the class holds no state, and the constructor is
     * protected so that only subclasses can add more.
     */
    private static final CurrentGroupPattern THE_INSTANCE = new CurrentGroupPattern();

    public static CurrentGroupPattern getInstance() {
        return THE_INSTANCE;
    }

    protected CurrentGroupPattern() {
    }

    /**
     * Without an anchor, no node is known to be a member of the current group
     */
    @Override
    public boolean matches(Item item, XPathContext context) {
        return false;
    }

    @Override
    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) {
        // A null anchor matches any node. Otherwise only the anchor itself matches, by equals, so
        // each member of the group is selected when the watch is anchored on it.
        return anchor == null || anchor.equals(node);
    }

    @Override
    public boolean matchesCurrentGroup() {
        return true;
    }

    @Override
    public UType getUType() {
        return UType.ANY_NODE;
    }

    @Override
    public String toString() {
        return "current-group()";
    }
}
