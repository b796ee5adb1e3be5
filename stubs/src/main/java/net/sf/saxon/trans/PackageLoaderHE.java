// Stand-in for the engine's package loader HE.
package net.sf.saxon.trans;

public class PackageLoaderHE {
    private final net.sf.saxon.Configuration config;

    public static net.sf.saxon.om.NamespaceMap fromExportedNamespaces(String exported) {
        // Throws here, whereas Saxon parses the exported namespace string into a NamespaceMap.
        throw new UnsupportedOperationException("PackageLoaderHE.fromExportedNamespaces");
    }

    public PackageLoaderHE(net.sf.saxon.Configuration config) {
        this.config = config;
    }
}
