// Stand-in for the engine's document() function.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class DocumentFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // This and both static helpers throw here, where Saxon fetches and parses the referenced
        // documents.
        throw new UnsupportedOperationException("DocumentFn.call");
    }

    public static net.sf.saxon.om.NodeInfo makeDoc(String href, String baseURI, net.sf.saxon.expr.PackageData packageData,
                                                   net.sf.saxon.lib.ParseOptions options, XPathContext c,
                                                   net.sf.saxon.s9api.Location locator, boolean silent) throws XPathException {
        throw new UnsupportedOperationException("DocumentFn.makeDoc");
    }

    public static void sendDoc(String href, String baseURL, net.sf.saxon.expr.PackageData packageData,
                               XPathContext c, net.sf.saxon.s9api.Location locator, net.sf.saxon.event.Receiver out,
                               net.sf.saxon.lib.ParseOptions parseOptions) throws XPathException {
        throw new UnsupportedOperationException("DocumentFn.sendDoc");
    }
}
