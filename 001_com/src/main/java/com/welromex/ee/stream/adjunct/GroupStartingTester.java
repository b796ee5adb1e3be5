package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Object that tests whether a new group needs to be started when processing xsl:for-each-group
 * using group-starting-with
 */
public class GroupStartingTester extends GroupBoundaryTester {

    private int pos = 0;
    private final Pattern pattern;

    /**
     * Create the GroupStartingTester
     *
     * @param expression the controlling for-each-group expression
     * @param context    a local XPath context
     */
    public GroupStartingTester(ForEachGroup expression, XPathContext context) {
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
        // The first item always starts a group, and the pattern is not evaluated for it. After
        // that, a group starts at each item that matches.
        return pos++ == 0 || pattern.matchesItem(
                getLocalContext().getContextItem(), getLocalContext());
    }
}
