package com.welromex.ee.jaxp;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * A ResourceResolver that delegates to a DOM {@link LSResourceResolver}, as supplied to a JAXP
 * SchemaFactory. The resource request is passed on with its nature as the resource type, its
 * public identifier, its URI as written (or, failing that, its absolute URI) and its base URI; the LSInput that comes back is turned
 * into a Source, using whichever of its character stream, byte stream, string data or system
 * identifier is present. A null result means that the request is not resolved here.
 */

public class ResourceResolverWrappingLSResourceResolver implements ResourceResolver {

    private final LSResourceResolver lsResourceResolver;

    /**
     * Create a resolver that delegates to an LSResourceResolver
     *
     * @param lsResourceResolver the resolver to which requests are passed
     */

    public ResourceResolverWrappingLSResourceResolver(LSResourceResolver lsResourceResolver) {
        this.lsResourceResolver = lsResourceResolver;
    }

    /**
     * Get the underlying LSResourceResolver
     *
     * @return the LSResourceResolver supplied to the constructor
     */

    public LSResourceResolver getLSResourceResolver() {
        return lsResourceResolver;
    }

    @Override
    public Source resolve(ResourceRequest request) throws XPathException {
        // With no delegate, every request is left unresolved, so it falls to whatever handles
        // unresolved requests.
        if (lsResourceResolver == null) {
            return null;
        }
        // The URI as written is preferred, so the LS resolver sees the reference as it appears in
        // the schema.
        String requested = request.relativeUri != null ? request.relativeUri : request.uri;
        LSInput input = lsResourceResolver.resolveResource(
                request.nature, null, request.publicId, requested, request.baseUri);
        if (input == null) {
            return null;
        }
        // Falls back to the requested absolute URI, so relative references inside the resource
        // still have a base.
        String systemId = input.getSystemId() != null ? input.getSystemId() : request.uri;
        Reader reader = input.getCharacterStream();
        // The LSInput fields are tried in a fixed order: character stream, byte stream, string
        // data, then system ID.
        if (reader != null) {
            StreamSource source = new StreamSource(reader, systemId);
            source.setPublicId(input.getPublicId());
            return source;
        }
        InputStream stream = input.getByteStream();
        if (stream != null) {
            StreamSource source = new StreamSource(stream, systemId);
            source.setPublicId(input.getPublicId());
            return source;
        }
        String data = input.getStringData();
        if (data != null) {
            StreamSource source = new StreamSource(new StringReader(data), systemId);
            source.setPublicId(input.getPublicId());
            return source;
        }
        if (input.getSystemId() != null) {
            // Only a system ID is given, so the resource is fetched from it when the Source is
            // read.
            StreamSource source = new StreamSource(input.getSystemId());
            source.setPublicId(input.getPublicId());
            return source;
        }
        // An LSInput with none of these fields set is treated the same as no result.
        return null;
    }
}
