// Stand-in for the engine's general comparison10.
package net.sf.saxon.expr.compat;

/**
 * Empty here, with no superclass; the engine's class is a comparison expression.
 */
public class GeneralComparison10 {
}
