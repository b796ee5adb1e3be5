// Stand-in for the engine's local name test.
package net.sf.saxon.pattern;

public class LocalNameTest extends NodeTest {
    private final net.sf.saxon.om.NamePool namePool;
    private final int nodeKind;
    private final String localName;

    public LocalNameTest(net.sf.saxon.om.NamePool pool, int nodeKind, String localName) {
        this.namePool = pool;
        this.nodeKind = nodeKind;
        this.localName = localName;
    }

    public String getLocalName() {
        return localName;
    }
}
