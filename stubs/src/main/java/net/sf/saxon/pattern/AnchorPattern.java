// Stand-in for the engine's anchor pattern.
package net.sf.saxon.pattern;

public class AnchorPattern extends Pattern {

    private static final AnchorPattern THE_INSTANCE = new AnchorPattern();

    public static AnchorPattern getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean matchesBeneathAnchor(net.sf.saxon.om.NodeInfo node, net.sf.saxon.om.NodeInfo anchor,
                                        net.sf.saxon.expr.XPathContext context) {
        return anchor == null || anchor.equals(node);
    }

    @Override
    public net.sf.saxon.type.UType getUType() {
        return net.sf.saxon.type.UType.PARENT_NODE_KINDS;
    }
}
