// Stand-in for the engine's accumulator fn.
package net.sf.saxon.functions;

public class AccumulatorFn {
}
