// Stand-in for the engine's XML to json fn.
package net.sf.saxon.ma.json;

public class XMLToJsonFn extends net.sf.saxon.functions.SystemFunction {

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        // Throws here, unlike Saxon.
        throw new UnsupportedOperationException("XMLToJsonFn.call");
    }
}
