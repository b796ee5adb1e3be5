// Stand-in for the engine's adjacent text node merger.
package net.sf.saxon.expr;

/**
 * isTextNode is true only for a node whose kind is TEXT.
 */
public class AdjacentTextNodeMerger extends UnaryExpression {
    public AdjacentTextNodeMerger(Expression p0) {
        super(p0);
    }

    public static boolean isTextNode(net.sf.saxon.om.Item item) {
        return item instanceof net.sf.saxon.om.NodeInfo
                && ((net.sf.saxon.om.NodeInfo) item).getNodeKind() == net.sf.saxon.type.Type.TEXT;
    }
}
