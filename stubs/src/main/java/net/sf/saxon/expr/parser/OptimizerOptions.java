// Stand-in for the engine's optimizer options: a set of option bits.
package net.sf.saxon.expr.parser;

public class OptimizerOptions {

    public static final OptimizerOptions FULL_EE_OPTIMIZATION = new OptimizerOptions(-1);

    private final int options;

    public OptimizerOptions(int options) {
        this.options = options;
    }

    public boolean isSet(int option) {
        return (options & option) != 0;
    }

    public int getOptions() {
        return options;
    }

    public OptimizerOptions intersect(OptimizerOptions other) {
        return new OptimizerOptions(options & other.options);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OptimizerOptions && ((OptimizerOptions) o).options == options;
    }

    @Override
    public int hashCode() {
        return options;
    }
}
