// Stand-in for the engine's numeric comparer11.
package net.sf.saxon.expr.sort;

public class NumericComparer11 {
}
