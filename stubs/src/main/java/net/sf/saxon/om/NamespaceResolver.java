// Stand-in for the engine's namespace resolver.
package net.sf.saxon.om;

/**
 * Both methods throw here unless overridden; Saxon declares them abstract.
 */
public interface NamespaceResolver {

    default NamespaceUri getURIForPrefix(String prefix, boolean useDefault) {
        throw new UnsupportedOperationException("NamespaceResolver.getURIForPrefix");
    }

    default java.util.Iterator<String> iteratePrefixes() {
        throw new UnsupportedOperationException("NamespaceResolver.iteratePrefixes");
    }
}
