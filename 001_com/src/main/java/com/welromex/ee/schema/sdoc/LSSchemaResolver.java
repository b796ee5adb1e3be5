package com.welromex.ee.schema.sdoc;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * The class <code>LSSchemaResolver</code> implements a SchemaURIResolver that makes use of a DOM LSResourceResolver
 */

/*@NotThreadSafe*/
public class LSSchemaResolver implements SchemaURIResolver {

    /**
     * This resolver is asked first for every location; StandardURIResolver is used only for
     * locations where it returns null.
     */
    private final LSResourceResolver resourceResolver;
    private Configuration config;

    /**
     * Create an LSSchemaResolver that makes use of an LSResourceResolver for the current platform
     * @param resolver the underlying resource resolver
     * @param config the Saxon Configuration
     */

    public LSSchemaResolver(LSResourceResolver resolver, Configuration config) {
        resourceResolver = resolver;
        this.config = config;
    }

    @Override
    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Resolve a published XML Schema into a set of SourceLocations
     *
     * @param targetNamespace the target namespace of the published schema, or null for a no-namespace schema
     * @param baseURI         the base URI against which the schemaLocation is to be resolved
     * @param locations       the SchemaLocations given as a String[] array. May be an empty array.
     * @return a set of Source objects identifying the locations to be used.
     * It is not necessary to return one Source for each location, though that is helpful, as Saxon will
     * recognize the correspondence between the two. Saxon will use systemIDs supplied with the Source objects
     * in preference to schemaLocations to find an XML resource representing the schema
     */
    @Override
    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        // There is one Source per location, at the same index, so an empty locations array gives
        // an empty result.
        Source[] sources = new Source[locations.length];
        for (int i = 0; i < locations.length; i++) {
            // Each location is passed as the system ID, with the XML Schema namespace as the
            // resource type and a null public ID.
            LSInput in = resourceResolver.resolveResource(
                    "http://www.w3.org/2001/XMLSchema", targetNamespace, null, locations[i], baseURI);
            if (in != null) {
                StreamSource ss = new StreamSource();
                ss.setInputStream(in.getByteStream());
                ss.setReader(in.getCharacterStream());
                ss.setSystemId(in.getSystemId());
                ss.setPublicId(in.getPublicId());
                // A system ID is needed so that relative references inside the schema resolve.
                // When the LSInput has none, resolve the location against baseURI: base
                // file:/a/b.xsd and location c.xsd give file:/a/c.xsd.
                if (ss.getSystemId() == null) {
                    try {
                        URI baseuri = new URI(baseURI);
                        ss.setSystemId(baseuri.resolve(locations[i]).toString());
                    } catch (URISyntaxException err) {
                        // If baseURI is not a valid URI the location cannot be resolved against
                        // it, so the base URI itself becomes the system ID.
                        ss.setSystemId(baseURI);
                    }
                }
                sources[i] = ss;
            } else {
                sources[i] = new StandardURIResolver(config).resolve(locations[i], baseURI);
            }
        }
        return sources;

    }

}
