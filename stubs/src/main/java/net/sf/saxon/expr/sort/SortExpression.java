// Stand-in for the engine's sort expression.
package net.sf.saxon.expr.sort;

public class SortExpression {
}
