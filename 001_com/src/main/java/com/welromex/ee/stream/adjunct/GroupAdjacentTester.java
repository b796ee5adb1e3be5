package com.welromex.ee.stream.adjunct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CompositeAtomicKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Object that tests whether a new group needs to be started when processing xsl:for-each-group
 * using group-adjacent
 */
public class GroupAdjacentTester extends GroupBoundaryTester {

    private CompositeAtomicKey currentGroupingComparisonKey;
    private final StringCollator collator;
    private AtomicSequence currentGroupingKey;
    private final int implicitTimezone;

    /**
     * Create a GroupAdjacentTester
     *
     * @param expression the for-each-group instruction
     * @param context a local context
     */
    public GroupAdjacentTester(ForEachGroup expression, XPathContext context) {
        super(expression, context);
        collator = expression.getCollation();
        implicitTimezone = context.getImplicitTimezone();
    }

    /**
     * Test whether this item starts a new group.
     * @return true if this item starts a new group
     * @throws XPathException if an error occurs
     */
    public boolean notifyItem() throws XPathException {
        // The grouping key expression is fetched on every call, so a controlling expression
        // replaced through setControllingExpression() takes effect at once.
        Expression groupingKey = getControllingExpression().getGroupingKey();
        List<AtomicMatchKey> comparisonKeyList = new ArrayList<>();
        SequenceIterator iter = groupingKey.iterate(getLocalContext());
        // The key may hold several atomic values, or none; they are compared as one composite key
        // built from their match keys.
        AtomicArray key = new AtomicArray(iter);
        for (AtomicValue val : key) {
            comparisonKeyList.add(val.getXPathMatchKey(collator, implicitTimezone));
        }
        CompositeAtomicKey cak = new CompositeAtomicKey(comparisonKeyList);
        boolean isNewGroup = currentGroupingComparisonKey == null || !currentGroupingComparisonKey.equals(cak);
        // The comparison key is updated on every item, but currentGroupingKey keeps the key of the
        // item that started the current group.
        currentGroupingComparisonKey = cak;
        if (isNewGroup) {
            currentGroupingKey = key;
        }
        return isNewGroup;
    }


    public AtomicSequence getCurrentGroupingKey() {
        return currentGroupingKey;
    }
}
