// Stand-in for the engine's standard URI resolver.
package net.sf.saxon.lib;

public class StandardURIResolver implements javax.xml.transform.URIResolver {

    private final net.sf.saxon.Configuration config;

    public StandardURIResolver(net.sf.saxon.Configuration config) {
        this.config = config;
    }

    public net.sf.saxon.Configuration getConfiguration() {
        return config;
    }

    @Override
    public javax.xml.transform.Source resolve(String href, String base) throws net.sf.saxon.trans.XPathException {
        // This stub throws. Saxon resolves href against base and returns the resulting source.
        throw new UnsupportedOperationException("StandardURIResolver.resolve");
    }
}
