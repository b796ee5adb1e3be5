// Stand-in for the engine's trace listener.
package net.sf.saxon.lib;

public class TraceListener {

    public void close() {
    }

    public void startCurrentItem(net.sf.saxon.om.Item item) {
    }

    public void endCurrentItem(net.sf.saxon.om.Item item) {
    }
}
