// Stand-in for the engine's local order comparer.
package net.sf.saxon.expr.sort;

public final class LocalOrderComparer implements ItemOrderComparer {

    private static final LocalOrderComparer instance = new LocalOrderComparer();

    public static LocalOrderComparer getInstance() {
        return instance;
    }

    @Override
    public int compare(net.sf.saxon.om.Item a, net.sf.saxon.om.Item b) {
        return ((net.sf.saxon.om.NodeInfo) a).compareOrder((net.sf.saxon.om.NodeInfo) b);
    }
}
