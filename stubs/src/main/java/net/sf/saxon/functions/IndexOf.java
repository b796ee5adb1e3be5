// Stand-in for the engine's index of.
package net.sf.saxon.functions;

public class IndexOf extends CollatingFunctionFixed {

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        // Throws here; Saxon returns matching positions.
        throw new UnsupportedOperationException("IndexOf.call");
    }
}
