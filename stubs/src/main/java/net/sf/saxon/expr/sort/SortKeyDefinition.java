// Stand-in for the engine's sort key definition.
package net.sf.saxon.expr.sort;

public class SortKeyDefinition {
}
