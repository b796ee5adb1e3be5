package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.trans.XPathException;

/**
 * Object for identifying when we reach the start of a new group.
 */
public abstract class GroupBoundaryTester {

    private final XPathContext localContext;
    /**
     * Not final, because setControllingExpression() can replace it. Subclasses that capture the
     * grouping pattern in their constructor keep using the original pattern after such a
     * replacement.
     */
    private ForEachGroup controllingExpression;

    /**
     * Create a GroupBoundaryTester
     *
     * @param expression the controlling for-each-group expression
     * @param context    local context
     */

    public GroupBoundaryTester(ForEachGroup expression, XPathContext context) {
        this.controllingExpression = expression;
        localContext = context;
    }

    /**
     * Get the local (context) XPathContext
     *
     * @return the context
     */

    protected XPathContext getLocalContext() {
        // Callers set the current item as this context's context item before each notifyItem()
        // call; subclasses read it from here.
        return localContext;
    }

    /**
     * Set the controlling xsl:for-each-group expression
     *
     * @param controllingExpression the controlling for-each-group expression
     */

    public void setControllingExpression(ForEachGroup controllingExpression) {
        this.controllingExpression =
                controllingExpression;
    }

    /**
     * Get the controlling xsl:for-each-group expression
     *
     * @return the controlling  xsl:for-each-group expression
     */

    public ForEachGroup getControllingExpression() {
        return controllingExpression;
    }

    /**
     * Ask whether a new group is starting at the current item.
     * This method will be called once for each item, in order, with the item
     * as the context item of the local context.
     *
     * @return true if a new group is starting at the current item.
     * @throws XPathException if a dynamic error occurs
     */
    public abstract boolean notifyItem() throws XPathException;
}
