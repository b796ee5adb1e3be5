// Stand-in for the engine's untyped numeric comparer.
package net.sf.saxon.expr.sort;

public class UntypedNumericComparer {
}
