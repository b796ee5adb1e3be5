// Stand-in for the engine's attribute location.
package net.sf.saxon.tree;

public class AttributeLocation implements net.sf.saxon.s9api.Location {

    private final net.sf.saxon.om.NodeInfo element;
    private final net.sf.saxon.om.StructuredQName attributeName;

    private net.sf.saxon.om.StructuredQName elementName;
    private net.sf.saxon.s9api.Location location;

    /**
     * This constructor leaves elementName null, so getElementName gives null; Saxon takes the name
     * from the element.
     */
    public AttributeLocation(net.sf.saxon.om.NodeInfo element, net.sf.saxon.om.StructuredQName attributeName) {
        this.element = element;
        this.attributeName = attributeName;
    }

    public AttributeLocation(net.sf.saxon.om.StructuredQName elementName, net.sf.saxon.om.StructuredQName attributeName,
                             net.sf.saxon.s9api.Location location) {
        this.element = null;
        this.elementName = elementName;
        this.attributeName = attributeName;
        this.location = location;
    }

    public net.sf.saxon.om.StructuredQName getElementName() {
        return elementName;
    }

    public net.sf.saxon.om.StructuredQName getAttributeName() {
        return attributeName;
    }

    @Override
    public String getSystemId() {
        if (element == null) {
            return location == null ? null : location.getSystemId();
        }
        return element.getSystemId();
    }

    @Override
    public int getLineNumber() {
        if (element == null) {
            return location == null ? -1 : location.getLineNumber();
        }
        return element.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        if (element == null) {
            return location == null ? -1 : location.getColumnNumber();
        }
        return element.getColumnNumber();
    }

}
