// Stand-in for the engine's node name registered in a name pool.
package net.sf.saxon.om;

public class FingerprintedQName implements NodeName {
    private final StructuredQName qName;
    private int fingerprint = -1;

    public FingerprintedQName(String prefix, NamespaceUri uri, String localName, int fingerprint) {
        this.qName = new StructuredQName(prefix, uri, localName);
        this.fingerprint = fingerprint;
    }

    @Override
    public boolean hasFingerprint() {
        return fingerprint != -1;
    }

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    public FingerprintedQName(String prefix, NamespaceUri uri, String localName) {
        this.qName = new StructuredQName(prefix, uri, localName);
    }

    /**
     * The pool is ignored here, so the fingerprint stays -1 and hasFingerprint is false; the
     * engine allocates a fingerprint from the pool.
     */
    public FingerprintedQName(StructuredQName qName, NamePool pool) {
        this.qName = qName;
    }

    @Override
    public String getPrefix() {
        return qName.getPrefix();
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        return qName.getNamespaceUri();
    }

    @Override
    public String getLocalPart() {
        return qName.getLocalPart();
    }

    @Override
    public StructuredQName getStructuredQName() {
        return qName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeName && ((NodeName) o).getStructuredQName().equals(qName);
    }

    @Override
    public int hashCode() {
        return qName.hashCode();
    }
}
