// Stand-in for the engine's pattern (an expression that matches items).
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;

public abstract class Pattern extends Expression {
    public static Pattern make(String pattern, net.sf.saxon.expr.StaticContext env, net.sf.saxon.expr.PackageData packageData) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Pattern.make");
    }

    public boolean matchesItem(net.sf.saxon.om.Item item, net.sf.saxon.expr.XPathContext context) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Pattern.matchesItem");
    }

    /**
     * Throws unless a subclass overrides it in this stub, whereas in Saxon each concrete pattern
     * decides whether the item matches in the given context.
     */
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

    public static boolean patternContainsVariable(Pattern pattern) {
        return pattern != null && (pattern.getDependencies() & net.sf.saxon.expr.StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0;
    }

    public boolean isMotionless() {
        return false;
    }

    private boolean recoverable = true;

    public void setRecoverable(boolean recoverable) {
        this.recoverable = recoverable;
    }
}
