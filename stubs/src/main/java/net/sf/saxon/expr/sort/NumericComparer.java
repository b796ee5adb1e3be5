// Stand-in for the engine's numeric comparer.
package net.sf.saxon.expr.sort;

public class NumericComparer {
}
