// Stand-in for the engine's accumulator fn.
package net.sf.saxon.functions;

public abstract class AccumulatorFn extends SystemFunction {

    public enum Phase {AFTER, BEFORE, UNSPECIFIED}

    public static class AccumulatorBefore extends AccumulatorFn {
    }

    public static class AccumulatorAfter extends AccumulatorFn {
    }

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        // Throws here, where Saxon returns the accumulator's value.
        throw new UnsupportedOperationException("AccumulatorFn.call");
    }
}
