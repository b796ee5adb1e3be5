// Stand-in for the engine's trace.
package net.sf.saxon.functions;

public class Trace extends SystemFunction {

    /**
     * Every method throws instead of reporting the value to a listener or log.
     */
    public void notifyListener(String label, net.sf.saxon.om.Sequence value, net.sf.saxon.expr.XPathContext context) {
        throw new UnsupportedOperationException("Trace.notifyListener");
    }

    public static void traceItem(net.sf.saxon.om.Item val, String label, net.sf.saxon.lib.Logger out) {
        throw new UnsupportedOperationException("Trace.traceItem");
    }

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Trace.call");
    }
}
