// Stand-in for the engine's empty.
package net.sf.saxon.functions;

public class Empty extends SystemFunction {

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        // Throws here; Saxon tests emptiness.
        throw new UnsupportedOperationException("Empty.call");
    }
}
