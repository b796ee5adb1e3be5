// Stand-in for the engine's sort key definition list.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.PseudoExpression;

public class SortKeyDefinitionList extends PseudoExpression implements Iterable<SortKeyDefinition> {
    private final SortKeyDefinition[] sortKeyDefinitions;

    public SortKeyDefinitionList(SortKeyDefinition[] sortKeyDefinitions) {
        this.sortKeyDefinitions = sortKeyDefinitions;
    }

    public int size() {
        return sortKeyDefinitions.length;
    }

    @Override
    public java.util.Iterator<SortKeyDefinition> iterator() {
        return java.util.Arrays.asList(sortKeyDefinitions).iterator();
    }
}
