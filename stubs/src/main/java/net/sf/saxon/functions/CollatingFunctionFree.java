// Stand-in for the engine's collating function free.
package net.sf.saxon.functions;

public class CollatingFunctionFree extends SystemFunction {

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        // Throws here, unlike Saxon's working call.
        throw new UnsupportedOperationException("CollatingFunctionFree.call");
    }
}
