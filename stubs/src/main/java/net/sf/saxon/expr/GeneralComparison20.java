// Stand-in for the engine's general comparison20.
package net.sf.saxon.expr;

public class GeneralComparison20 {
}
