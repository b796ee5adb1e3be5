// Stand-in for the engine's sort key definition list.
package net.sf.saxon.expr.sort;

public class SortKeyDefinitionList {
}
