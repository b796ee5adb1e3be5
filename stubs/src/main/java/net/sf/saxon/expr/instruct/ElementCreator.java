// Stand-in for the engine's element creator.
package net.sf.saxon.expr.instruct;

public abstract class ElementCreator extends ParentNodeConstructor {

    /**
     * Both methods throw UnsupportedOperationException here; in Saxon they are abstract, and each
     * element-constructing subclass implements them.
     */
    public net.sf.saxon.om.NodeName getElementName(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.NodeInfo copiedNode)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("ElementCreator.getElementName");
    }

    public void outputNamespaceNodes(net.sf.saxon.event.Outputter receiver, net.sf.saxon.om.NodeName nameCode,
                                     net.sf.saxon.om.NodeInfo copiedNode) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("ElementCreator.outputNamespaceNodes");
    }

    private boolean bequeathNamespacesToChildren = true;

    public void setBequeathNamespacesToChildren(boolean inherit) {
        this.bequeathNamespacesToChildren = inherit;
    }

    public boolean isBequeathNamespacesToChildren() {
        return bequeathNamespacesToChildren;
    }
}
