// Stand-in for the engine's minimax.
package net.sf.saxon.functions;

public abstract class Minimax extends CollatingFunctionFixed {

    private boolean ignoreNaN;

    public boolean isIgnoreNaN() {
        return ignoreNaN;
    }

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        // Throws instead of returning the lowest or highest value.
        throw new UnsupportedOperationException("Minimax.call");
    }

    public static class Min extends Minimax {
    }

    public static class Max extends Minimax {
    }
}
