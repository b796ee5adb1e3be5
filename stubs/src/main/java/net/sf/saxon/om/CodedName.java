// Stand-in for the engine's coded name.
package net.sf.saxon.om;

public class CodedName implements NodeName {

    private final int fingerprint;
    private final String prefix;
    private final NamePool pool;

    public CodedName(int fingerprint, String prefix, NamePool pool) {
        this.fingerprint = fingerprint;
        this.prefix = prefix;
        this.pool = pool;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        return pool.getURI(fingerprint);
    }

    @Override
    public String getLocalPart() {
        return pool.getLocalName(fingerprint);
    }

    @Override
    public boolean hasFingerprint() {
        return true;
    }

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeName && ((NodeName) o).getStructuredQName().equals(getStructuredQName());
    }

    @Override
    public int hashCode() {
        return getStructuredQName().hashCode();
    }
}
