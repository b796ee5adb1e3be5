// Stand-in for the engine's folding function.
package net.sf.saxon.functions;

public abstract class FoldingFunction extends SystemFunction {

    public abstract Fold getFold(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence... additionalArguments)
            throws net.sf.saxon.trans.XPathException;

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        // Throws here; Saxon feeds each item to getFold's fold.
        throw new UnsupportedOperationException("FoldingFunction.call");
    }
}
