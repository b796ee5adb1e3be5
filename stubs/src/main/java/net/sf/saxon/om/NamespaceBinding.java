// Stand-in for the engine's namespace binding (prefix to URI).
package net.sf.saxon.om;

public class NamespaceBinding {

    public static final NamespaceBinding XML = new NamespaceBinding("xml", NamespaceUri.XML);
    private final String prefix;
    private final NamespaceUri uri;

    public NamespaceBinding(String prefix, NamespaceUri uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public NamespaceUri getNamespaceUri() {
        return uri;
    }

    public boolean isDefaultUndeclaration() {
        return getPrefix().isEmpty() && getNamespaceUri().toString().isEmpty();
    }
}
