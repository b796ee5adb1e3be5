package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.DirectResourceResolver;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.XPathException;

/**
 * The standard implementation of {@link SchemaURIResolver} in Saxon-EE. It resolves location hints
 * obtained from import schema declarations, and namespace URIs supplied as references to schema
 * components where no location hint is available.
 */

public class StandardSchemaResolver implements SchemaURIResolver {

    private EnterpriseConfiguration config;
    /**
     * One shared zero-length array serves as the result for every "nothing to load" case.
     */
    private final static StreamSource[] EMPTY_SOURCE_ARRAY = new StreamSource[0];
    private ResourceResolver resourceResolver;

    public StandardSchemaResolver(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Set the configuration. Must be called immediately after constructing the resolver and before
     * any call of {@link #resolve}.
     *
     * @param config the Saxon-EE configuration
     */

    @Override
    public void setConfiguration(Configuration config) {
        this.config = (EnterpriseConfiguration)config;
    }

    /**
     * Get the configuration that was set using {@link #setConfiguration(Configuration)}
     *
     * @return the Configuration
     */

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Set the Saxon resource resolver for resolving URIs (including schema locations)
     *
     * @param resolver the ResourceResolver
     */

    public void setResourceResolver(ResourceResolver resolver) {
        resourceResolver = resolver;
    }

    /**
     * Resolve an XML schema namespace.
     *
     * @param targetNamespace The targetNamespace of the document to be imported, or null if
     *                        no targetNamespace is expected.
     * @param baseURI         The base URI of the document containing the xs:import declaration
     * @param locations       The schemaLocation attribute, or null if there is no schemaLocation attribute present.
     * @return An array of sources representing the schema documents corresponding to the
     *         supplied locations, in the order of the locations.
     * @throws net.sf.saxon.trans.XPathException
     *          if the implementation of this
     *          function fails in some way.
     */

    @Override
    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        if (config == null) {
            throw new NullPointerException("No configuration supplied to schema URI resolver");
        }
        // When the namespace is already loaded and MULTIPLE_SCHEMA_IMPORTS is off, nothing is
        // returned, so the same schema is not imported twice.
        if (targetNamespace != null &&
                config.isSchemaAvailable(NamespaceUri.of(targetNamespace)) &&
                !config.getConfigurationProperty(Feature.MULTIPLE_SCHEMA_IMPORTS)) {
            return EMPTY_SOURCE_ARRAY;
        }

        // The functions namespace is always served from the schema bundled with the library,
        // whatever location hints are given.
        if ("http://www.w3.org/2005/xpath-functions".equals(targetNamespace)) {
            return new Source[]{fetchResource("xpath-functions.scm", config)};
        }

        // Location hints for this namespace are discarded, so it is resolved only by namespace
        // lookup below; if that finds nothing, an empty array is returned.
        if ("http://www.w3.org/1999/xlink".equals(targetNamespace)) {
            // ignore any location hints for this namespace
            locations = null;
        }

        // This is tried only when there are no hints and a target namespace is present. A null
        // from namespace resolution falls through to the empty result.
        if (locations == null || locations.length == 0) {
            // system ids not supplied; maybe there's a known system id for a known targetnamespace
            if (targetNamespace != null) {
                Source source = resolveNamespaceURI(targetNamespace, baseURI);
                if (source != null) {
                    return new Source[]{source};
                }
            }
        }

        if (locations == null || locations.length == 0) {
            return EMPTY_SOURCE_ARRAY;
        } else {
            try {
                // The result has exactly one entry per hint, in the hints' order. If a single hint
                // fails, the whole call fails.
                Source[] sources = new Source[locations.length];
                for (int i = 0; i < locations.length; i++) {
                    sources[i] = resolveLocationHint(baseURI, locations[i]);
                }
                return sources;
            } catch (TransformerException e) {
                throw XPathException.makeXPathException(e);
            }
        }
    }

    /**
     * Resolve a schemaLocation hint, made absolute against the base URI, using the
     * configuration's resource resolver and falling back to direct resolution.
     *
     * @param baseURI     The base URI of the XSD document using the namespace
     * @param locationURI The location URI taken from the schemaLocation attribute
     * @return The Source to be used by the resolve method
     * @throws net.sf.saxon.trans.XPathException if problems occur
     */
    private Source resolveLocationHint(String baseURI, String locationURI)
            throws XPathException {
        ResourceRequest rr = new ResourceRequest();
        rr.relativeUri = locationURI;
        rr.baseUri = baseURI;
        rr.nature = "http://www.w3.org/2001/XMLSchema";
        rr.purpose = "http://www.rddl.org/purposes#validation";

        try {
            // The absolute URI is computed in advance so that resolvers receive both the relative
            // and the absolute forms. A malformed hint becomes an XPathException.
            rr.uri = ResolveURI.makeAbsolute(locationURI, baseURI).toString();
        } catch (URISyntaxException err) {
            throw new XPathException("Unable to reserve schemaLocation URI " + locationURI, err);
        }

        // The configured resolver is tried first, then DirectResourceResolver as a fallback.
        return rr.resolve(config.getResourceResolver(), new DirectResourceResolver(config));
    }

    /**
     * Resolve a target namespace, when no schemaLocation hint is present, by asking
     * the configuration's resource resolver for a schema for this namespace
     *
     * @param moduleURI The targetNamespace of the schema / import
     * @param baseURI   The base URI of the XSD file using or importing the moduleURI
     * @return The Source to use for resolving this import/use, or null if none is found
     */
    private Source resolveNamespaceURI(String moduleURI, String baseURI) {
        ResourceRequest rr = new ResourceRequest();
        rr.uri = moduleURI;
        rr.baseUri = baseURI;
        rr.uriIsNamespace = true;
        rr.nature = "http://www.w3.org/2001/XMLSchema";
        rr.purpose = "http://www.rddl.org/purposes#validation";
        try {
            // There is no direct fallback here: a failure of the configured resolver, or a miss,
            // yields null, and the caller then moves on to the location hints.
            return rr.resolve(config.getResourceResolver());
        } catch (TransformerException e) {
            return null;
        }
    }

    /**
     * Locates a resource that forms part of the standard Saxon library.
     *
     * @param pathName The relative address of the resource, for example "xpath-functions.scm"
     * @param config   The configuration in question
     * @return A StreamSource for the location (specified relative to the product Saxon library) of the named resource
     */

    public static Source fetchResource(String pathName, Configuration config) {
        // A missing bundled resource is treated as a broken installation and raises an
        // AssertionError rather than a recoverable exception.
        InputStream inputStream = Version.platform.locateResource(pathName, new ArrayList<>());
        if (inputStream == null) {
            throw new AssertionError("Failed to load " + pathName + " from the Saxon library");
        }
        if (config.isTiming()) {
            config.getLogger().info("Loading internal schema: " + pathName);
        }
        // The stream is handed to the caller unclosed; whoever consumes the Source owns it.
        return new StreamSource(inputStream);
    }

}
