// Stand-in for the engine's name test.
package net.sf.saxon.pattern;

public class NameTest extends NodeTest {
    private final int nodeKind;
    private final int fingerprint;
    private final net.sf.saxon.om.NamespaceUri uri;
    private final String localName;

    public NameTest(int nodeKind, net.sf.saxon.om.NamespaceUri uri, String localName, net.sf.saxon.om.NamePool pool) {
        this.nodeKind = nodeKind;
        this.uri = uri;
        this.localName = localName;
        // A null pool leaves the fingerprint at -1 in this stub, whereas Saxon always allocates
        // the fingerprint from the pool.
        this.fingerprint = pool == null ? -1 : pool.allocateFingerprint(uri, localName);
    }

    public NameTest(int nodeKind, int fingerprint, net.sf.saxon.om.NamePool pool) {
        this.nodeKind = nodeKind;
        this.fingerprint = fingerprint;
        this.uri = pool.getURI(fingerprint);
        this.localName = pool.getLocalName(fingerprint);
    }

    public net.sf.saxon.om.StructuredQName getMatchingNodeName() {
        return new net.sf.saxon.om.StructuredQName("", uri, localName);
    }

    public net.sf.saxon.om.NamespaceUri getNamespaceURI() {
        return uri;
    }

    public String getLocalPart() {
        return localName;
    }

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    @Override
    public int getPrimitiveType() {
        return nodeKind;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NameTest && ((NameTest) o).nodeKind == nodeKind
                && ((NameTest) o).uri.equals(uri) && ((NameTest) o).localName.equals(localName);
    }

    @Override
    public int hashCode() {
        return nodeKind ^ uri.hashCode() ^ localName.hashCode();
    }
}
