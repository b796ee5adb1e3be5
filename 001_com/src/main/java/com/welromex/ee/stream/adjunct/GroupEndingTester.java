package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Object that tests whether a new group needs to be started when processing xsl:for-each-group
 * using group-ending-with
 */
public class GroupEndingTester extends GroupBoundaryTester {

    private final Pattern pattern;
    // true when the previous item matched the ending pattern, so the next item starts a new group
    private boolean foundEndingItem = true;

    /**
     * Create the GroupEndingTester
     */
    public GroupEndingTester(ForEachGroup expression, XPathContext context) {
        super(expression, context);
        this.pattern = (Pattern) expression.getGroupingKey();
    }

    /**
     * Ask whether a new group is starting at the current item.
     *
     * @return true if a new group is starting at the current item.
     * @throws XPathException if a dynamic error occurs
     */

    public boolean notifyItem() throws XPathException {
        // The answer depends on the previous item. For items a, E, b where only E matches, the
        // calls return true, false, true.
        boolean startNew = foundEndingItem;
        this.foundEndingItem = pattern.matchesItem(
                getLocalContext().getContextItem(), getLocalContext());
        return startNew;
    }
}
