// Stand-in for the engine's general comparison.
package net.sf.saxon.expr;

public class GeneralComparison {
}
