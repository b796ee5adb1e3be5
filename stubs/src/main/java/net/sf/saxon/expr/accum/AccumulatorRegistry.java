// Stand-in for the engine's registry of declared accumulators.
package net.sf.saxon.expr.accum;

public class AccumulatorRegistry {
    private final java.util.List<Accumulator> accumulators = new java.util.ArrayList<>();

    public Iterable<Accumulator> getAllAccumulators() {
        return accumulators;
    }

    public void addAccumulator(Accumulator acc) {
        accumulators.add(acc);
    }
}
