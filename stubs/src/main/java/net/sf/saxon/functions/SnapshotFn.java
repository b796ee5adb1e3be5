// Stand-in for the engine's snapshot fn.
package net.sf.saxon.functions;

public class SnapshotFn extends SystemFunction {

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        // Throws instead of copying the node together with its ancestors.
        throw new UnsupportedOperationException("SnapshotFn.call");
    }


    /**
     * This method and the two ancestor helpers below throw; only makeAncestorList does anything.
     */
    public static net.sf.saxon.om.Sequence snapshotSingle(net.sf.saxon.om.Item item) {
        throw new UnsupportedOperationException("SnapshotFn.snapshotSingle");
    }

    public static java.util.List<net.sf.saxon.om.NodeInfo> makeAncestorList(net.sf.saxon.om.NodeInfo origin) {
        java.util.List<net.sf.saxon.om.NodeInfo> list = new java.util.ArrayList<>();
        net.sf.saxon.om.NodeInfo n = origin.getParent();
        while (n != null) {
            list.add(n);
            n = n.getParent();
        }
        return list;
    }

    public static net.sf.saxon.event.BuilderMonitor openAncestors(net.sf.saxon.om.NodeInfo origin,
            java.util.List<net.sf.saxon.om.NodeInfo> ancestors, net.sf.saxon.expr.XPathContext context)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("SnapshotFn.openAncestors");
    }

    public static void closeAncestors(java.util.List<net.sf.saxon.om.NodeInfo> ancestors, net.sf.saxon.event.Receiver out)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("SnapshotFn.closeAncestors");
    }
}
