// Stand-in for the engine's same name test.
package net.sf.saxon.pattern;

public class SameNameTest extends NodeTest {
    private final net.sf.saxon.om.NodeInfo origin;

    public SameNameTest(net.sf.saxon.om.NodeInfo origin) {
        this.origin = origin;
    }

    public boolean matches(net.sf.saxon.om.StructuredQName name) {
        return name.getLocalPart().equals(origin.getLocalPart())
                && name.getNamespaceUri().equals(origin.getNamespaceUri());
    }

    @Override
    public boolean test(net.sf.saxon.om.NodeInfo node) {
        return node.getNodeKind() == origin.getNodeKind() && node.getLocalPart().equals(origin.getLocalPart())
                && node.getNamespaceUri().equals(origin.getNamespaceUri());
    }
}
