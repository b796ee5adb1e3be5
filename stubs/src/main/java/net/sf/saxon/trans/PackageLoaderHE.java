// Stand-in for the engine's package loader HE.
package net.sf.saxon.trans;

public class PackageLoaderHE {
    private final net.sf.saxon.Configuration config;

    public PackageLoaderHE(net.sf.saxon.Configuration config) {
        this.config = config;
    }
}
