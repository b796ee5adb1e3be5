// Stand-in for the engine's builder monitor.
package net.sf.saxon.event;

public class BuilderMonitor extends ProxyReceiver {

    public BuilderMonitor(Receiver next) {
        super(next);
    }

    public Receiver getNextReceiver() {
        return nextReceiver;
    }

    public void markNextNode(int nodeKind) {
        throw new UnsupportedOperationException("BuilderMonitor.markNextNode");
    }

    /**
     * Throws here; the engine returns the marked node.
     */
    public net.sf.saxon.om.NodeInfo getMarkedNode() {
        throw new UnsupportedOperationException("BuilderMonitor.getMarkedNode");
    }
}
