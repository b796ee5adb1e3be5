// Stand-in for the engine's schema URI resolver.
package net.sf.saxon.lib;

public interface SchemaURIResolver {
    default void setConfiguration(net.sf.saxon.Configuration config) {
    }

    default javax.xml.transform.Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("SchemaURIResolver.resolve");
    }
}
