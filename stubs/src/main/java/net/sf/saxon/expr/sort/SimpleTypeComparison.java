// Stand-in for the engine's simple type comparison.
package net.sf.saxon.expr.sort;

public class SimpleTypeComparison {
}
