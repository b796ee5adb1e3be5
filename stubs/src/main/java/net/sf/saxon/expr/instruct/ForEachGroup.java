// Stand-in for the engine's for each group.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

import net.sf.saxon.expr.ContextSwitchingExpression;

public class ForEachGroup extends Instruction implements ContextSwitchingExpression {
    public static final int GROUP_BY = 0;
    public static final int GROUP_ADJACENT = 1;
    public static final int GROUP_STARTING = 2;
    public static final int GROUP_ENDING = 3;
    public static final int GROUP_BREAKING = 4;

    private int algorithm;
    private Expression groupingKey;
    private net.sf.saxon.lib.StringCollator collator;
    private net.sf.saxon.expr.sort.SortKeyDefinitionList sortKeyDefinitions;
    private boolean inFork;

    public int getAlgorithm() {
        return algorithm;
    }

    public Expression getGroupingKey() {
        return groupingKey;
    }

    public net.sf.saxon.lib.StringCollator getCollation() {
        return collator;
    }

    public net.sf.saxon.expr.sort.SortKeyDefinitionList getSortKeyDefinitions() {
        return sortKeyDefinitions;
    }

    public boolean isInFork() {
        return inFork;
    }

    /**
     * Always throws UnsupportedOperationException here; Saxon builds a group iterator that matches
     * the chosen grouping algorithm.
     */
    public net.sf.saxon.expr.sort.GroupIterator getGroupIterator(net.sf.saxon.expr.elab.PullEvaluator select,
                                                              net.sf.saxon.expr.XPathContext context)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("ForEachGroup.getGroupIterator");
    }

    private boolean composite;

    public void setComposite(boolean composite) {
        this.composite = composite;
    }

    public boolean isComposite() {
        return composite;
    }
}
