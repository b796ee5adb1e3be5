// Stand-in for the engine's request for a resource: URIs plus the resolvers to ask.
package net.sf.saxon.lib;

import javax.xml.transform.Source;

import net.sf.saxon.trans.XPathException;

public class ResourceRequest {

    public String uri;
    public String baseUri;
    public String relativeUri;
    public String nature;
    public String publicId;

    public String purpose;
    public boolean uriIsNamespace;

    /**
     * Throws here, unlike Saxon, which asks each resolver in turn.
     */
    public Source resolve(ResourceResolver... resolvers) throws XPathException {
        throw new UnsupportedOperationException("ResourceRequest.resolve");
    }
}
