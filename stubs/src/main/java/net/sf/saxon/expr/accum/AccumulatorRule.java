// Stand-in for the engine's accumulator rule.
package net.sf.saxon.expr.accum;

public class AccumulatorRule {
}
