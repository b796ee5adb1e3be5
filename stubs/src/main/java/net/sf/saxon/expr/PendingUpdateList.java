// Stand-in for the engine's pending update list.
package net.sf.saxon.expr;

public interface PendingUpdateList {

    void apply(XPathContext context, int validationMode) throws net.sf.saxon.trans.XPathException;

    java.util.Set<net.sf.saxon.om.MutableNodeInfo> getAffectedTrees();

    void addPutAction(net.sf.saxon.om.NodeInfo node, String uri, Expression originator)
            throws net.sf.saxon.trans.XPathException;
}
