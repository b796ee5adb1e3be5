// Stand-in for the engine's trace listener.
package net.sf.saxon.lib;

public class TraceListener {

    public void close() {
    }

    public void startCurrentItem(net.sf.saxon.om.Item item) {
    }

    public void endCurrentItem(net.sf.saxon.om.Item item) {
    }

    public void enter(net.sf.saxon.trace.Traceable construct, java.util.Map<String, Object> properties,
                      net.sf.saxon.expr.XPathContext context) {
    }

    public void leave(net.sf.saxon.trace.Traceable construct) {
    }
}
