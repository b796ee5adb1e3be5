// Stand-in for the engine's accumulator.
package net.sf.saxon.expr.accum;

public class Accumulator {
}
