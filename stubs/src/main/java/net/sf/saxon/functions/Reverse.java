// Stand-in for the engine's reverse.
package net.sf.saxon.functions;

public class Reverse extends SystemFunction {

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        // Throws instead of reversing the sequence.
        throw new UnsupportedOperationException("Reverse.call");
    }
}
