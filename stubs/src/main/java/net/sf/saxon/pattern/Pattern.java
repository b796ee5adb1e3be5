// Stand-in for the engine's pattern (an expression that matches items).
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;

public abstract class Pattern extends Expression {
    public boolean matchesItem(net.sf.saxon.om.Item item, net.sf.saxon.expr.XPathContext context) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Pattern.matchesItem");
    }

    public boolean matches(net.sf.saxon.om.Item item, net.sf.saxon.expr.XPathContext context) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Pattern.matches");
    }

    public boolean matchesBeneathAnchor(net.sf.saxon.om.NodeInfo node, net.sf.saxon.om.NodeInfo anchor,
                                        net.sf.saxon.expr.XPathContext context) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Pattern.matchesBeneathAnchor");
    }

    public net.sf.saxon.type.UType getUType() {
        return net.sf.saxon.type.UType.ANY;
    }

    public boolean matchesCurrentGroup() {
        return false;
    }
}
