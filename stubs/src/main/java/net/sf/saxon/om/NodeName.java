// Stand-in for the engine's node name.
package net.sf.saxon.om;

public interface NodeName {
    String getPrefix();

    NamespaceUri getNamespaceUri();

    String getLocalPart();

    default String getDisplayName() {
        return getPrefix().isEmpty() ? getLocalPart() : getPrefix() + ":" + getLocalPart();
    }

    default boolean hasFingerprint() {
        return false;
    }

    default int getFingerprint() {
        return -1;
    }

    default int obtainFingerprint(NamePool pool) {
        return hasFingerprint() ? getFingerprint() : pool.allocateFingerprint(getNamespaceUri(), getLocalPart());
    }

    default boolean hasURI(NamespaceUri ns) {
        return getNamespaceUri().equals(ns);
    }

    default StructuredQName getStructuredQName() {
        return new StructuredQName(getPrefix(), getNamespaceUri(), getLocalPart());
    }

    default NamespaceBinding getNamespaceBinding() {
        return new NamespaceBinding(getPrefix(), getNamespaceUri());
    }
}
