// Stand-in for the engine's resolver of resource requests.
package net.sf.saxon.lib;

public interface ResourceResolver {

    /**
     * Saxon declares this abstract; here a default throws.
     */
    default javax.xml.transform.Source resolve(ResourceRequest request) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("ResourceResolver.resolve");
    }
}

