// Stand-in for the engine's registry of declared accumulators.
package net.sf.saxon.expr.accum;

public class AccumulatorRegistry {
}
