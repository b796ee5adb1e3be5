// Stand-in for the engine's value comparison.
package net.sf.saxon.expr;

public class ValueComparison {
}
