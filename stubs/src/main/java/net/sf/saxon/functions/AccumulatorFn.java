// Stand-in for the engine's accumulator fn.
package net.sf.saxon.functions;

public class AccumulatorFn {

    public enum Phase {AFTER, BEFORE, UNSPECIFIED}
}
