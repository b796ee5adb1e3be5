// Stand-in for the engine's local order comparer.
package net.sf.saxon.expr.sort;

public class LocalOrderComparer {
}
