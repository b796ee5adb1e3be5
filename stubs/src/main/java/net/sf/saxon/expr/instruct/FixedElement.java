// Stand-in for the engine's fixed element.
package net.sf.saxon.expr.instruct;

public class FixedElement extends ElementCreator {
    private net.sf.saxon.om.NodeName elementName;

    public FixedElement(net.sf.saxon.om.NodeName elementName) {
        this.elementName = elementName;
    }

    public net.sf.saxon.om.NodeName getFixedElementName() {
        return elementName;
    }
}
