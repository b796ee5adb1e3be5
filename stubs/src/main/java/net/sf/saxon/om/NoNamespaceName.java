// Stand-in for the engine's node name in no namespace.
package net.sf.saxon.om;

public class NoNamespaceName implements NodeName {
    private final String localName;

    public NoNamespaceName(String localName) {
        this.localName = localName;
    }

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        return NamespaceUri.NULL;
    }

    @Override
    public String getLocalPart() {
        return localName;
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
