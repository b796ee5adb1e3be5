// Stand-in for the engine's node name.
package net.sf.saxon.om;

public interface NodeName {
    String getPrefix();

    NamespaceUri getNamespaceUri();

    String getLocalPart();

    default boolean hasURI(NamespaceUri ns) {
        return getNamespaceUri().equals(ns);
    }

    default StructuredQName getStructuredQName() {
        return new StructuredQName(getPrefix(), getNamespaceUri(), getLocalPart());
    }
}
