// Stand-in for the engine's name pool.
package net.sf.saxon.om;

public class NamePool {

    public String suggestPrefixForURI(NamespaceUri uri) {
        return null;
    }
}
