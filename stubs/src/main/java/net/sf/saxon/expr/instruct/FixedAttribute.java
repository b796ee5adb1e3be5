// Stand-in for the engine's fixed attribute.
package net.sf.saxon.expr.instruct;

public class FixedAttribute extends SimpleNodeConstructor {
    private net.sf.saxon.om.NodeName attributeName;

    public FixedAttribute(net.sf.saxon.om.NodeName attributeName) {
        this.attributeName = attributeName;
    }

    public net.sf.saxon.om.NodeName getAttributeName() {
        return attributeName;
    }

    public int getAttributeFingerprint() {
        return attributeName.getFingerprint();
    }
}
