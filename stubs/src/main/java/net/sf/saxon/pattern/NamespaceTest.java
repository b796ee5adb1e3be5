// Stand-in for the engine's namespace test.
package net.sf.saxon.pattern;

public class NamespaceTest extends NodeTest {
    private final net.sf.saxon.om.NamePool namePool;
    private final int nodeKind;
    private final net.sf.saxon.om.NamespaceUri uri;

    public NamespaceTest(net.sf.saxon.om.NamePool pool, int nodeKind, net.sf.saxon.om.NamespaceUri uri) {
        this.namePool = pool;
        this.nodeKind = nodeKind;
        this.uri = uri;
    }

    public net.sf.saxon.om.NamespaceUri getNamespaceURI() {
        return uri;
    }
}
