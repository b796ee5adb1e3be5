package com.welromex.ee.s9api;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ErrorReporterToListener;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardErrorReporter;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaManager;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.trans.XPathException;

/**
 * This object maintains a schema, being a collection of schema-component objects, and provides
 * loading services for these objects. Saxon uses its knowledge of schema components when
 * validating documents, or when compiling a stylesheet or query that uses schema-aware constructs.
 * Multiple schemas can be combined by loading the components from multiple schema source documents.
 * <p>The content of a SchemaManager can be exported to a file in Saxon Component Model (SCM) format,
 * and alternatively, can be populated from a file in SCM format, allowing an efficient mechanism
 * for preloading a SchemaManager with the results of a complex schema analysis.</p>
 * <p>A SchemaManager holds a collection of schema components, but the association between these schema components
 * and the source files from which they were loaded is not maintained.</p>
 */

public class SchemaManagerImpl extends SchemaManager {

    private final Processor processor;
    private ErrorReporter errorReporter;

    /**
     * Create a SchemaManagerImpl and associate it with a Processor
     *
     * @param processor The Saxon processor
     */

    public SchemaManagerImpl(Processor processor) {
        this.processor = processor;
        // Schema errors go to a reporter from the configuration unless one is set later. The
        // default reporter leaves error codes out of its messages.
        errorReporter = processor.getUnderlyingConfiguration().makeErrorReporter();
        if (errorReporter instanceof StandardErrorReporter) {
            ((StandardErrorReporter)errorReporter).setOutputErrorCodes(false);
        }
    }

    /**
     * Set the schema processor to be used on subsequent compilations, either XSD 1.0 or XSD 1.1.
     *
     * @param version The XSD version to be used either "1.0" or "1.1"
     */
    @Override
    public void setXsdVersion(String version) {
        // Only the exact strings "1.0" and "1.1" are accepted; a null version throws
        // NullPointerException from equals().
        if (!version.equals("1.0") && !version.equals("1.1")) {
            throw new IllegalArgumentException("XsdVersion");
        }
        // The setting is stored on the processor's configuration, so it affects every later
        // compilation that uses it.
        processor.setConfigurationProperty(Feature.XSD_VERSION, version);
    }

    /**
     * Get the schema language version in use: either XSD 1.0 or XSD 1.1.
     *
     * @return the schema version in use, either "1.0" or "1.1"
     */

    @Override
    public String getXsdVersion() {
        // The configuration holds the version as an integer. Only XSD10 maps to "1.0"; any other
        // value is reported as "1.1".
        return processor.getUnderlyingConfiguration().getXsdVersion() == Configuration.XSD10 ? "1.0" : "1.1";
    }

    /**
     * Set the ErrorListener to be used when loading schemas
     *
     * @param listener The error listener that handles errors
     */

    @Override
    public void setErrorListener(ErrorListener listener) {
        // Replaces whatever reporter was in use, including the one created in the constructor.
        errorReporter = new ErrorReporterToListener(listener);
    }

    /**
     * Ask how errors are handled.
     *
     * @return the ErrorListener in use, or null if the error reporter does not wrap an ErrorListener
     */

    @Override
    public ErrorListener getErrorListener() {
        // Only a reporter built from a listener can yield one; after setErrorReporter() this
        // returns null.
        if (errorReporter instanceof ErrorReporterToListener) {
            return ((ErrorReporterToListener) errorReporter).getErrorListener();
        }
        return null;
    }

    /**
     * Set the ErrorReporter to be used when loading schemas
     *
     * @param reporter The error reporter to be used
     */

    @Override
    public void setErrorReporter(ErrorReporter reporter) {
        this.errorReporter = reporter;
    }

    /**
     * Get the ErrorReporter associated with this SchemaManager
     *
     * @return the ErrorReporter
     */
    @Override
    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    /**
     * Set the SchemaURIResolver to be used during this run.
     * @param resolver the SchemaURIResolver to use.
     */

    @Override
    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        ((EnterpriseConfiguration)processor.getUnderlyingConfiguration()).setSchemaURIResolver(resolver);
    }

    /**
     * Get the SchemaURIResolver that was set using {@link #setSchemaURIResolver(SchemaURIResolver)}.
     * Returns null if none was set.
     * @return the SchemaURIResolver to use.
     */

    @Override
    public SchemaURIResolver getSchemaURIResolver() {
        // The resolver lives on the underlying configuration, so it is shared by everything using
        // this processor.
        return ((EnterpriseConfiguration)processor.getUnderlyingConfiguration()).getSchemaURIResolver();
    }

    /**
     * Load a schema document
     *
     * @param source the source document to be loaded. All imports and includes will be followed
     *               recursively.
     * @throws SaxonApiException if the schema document is invalid (including failure to validate
     *                           it against the schema for schemas)
     */
    @Override
    public void load(Source source) throws SaxonApiException {
        try {
            // A StreamSource carrying only a system ID is first offered to the configured resource
            // resolver. A source that already has a stream or reader is loaded as given.
            if (source instanceof StreamSource && ((StreamSource)source).getInputStream() == null &&
                    ((StreamSource)source).getReader() == null && source.getSystemId() != null) {
                ResourceRequest request = new ResourceRequest();
                request.uri = source.getSystemId();
                // The XML Schema namespace as nature tells resolvers that a schema document is
                // being requested.
                request.nature = "http://www.w3.org/2001/XMLSchema";
                Source s2 = processor.getUnderlyingConfiguration().getResourceResolver().resolve(request);
                // If no resolver handles the request, the original source is loaded unchanged.
                if (s2 != null) {
                    source = s2;
                }
            }
            // Components are added to the shared configuration, and problems are reported to this
            // manager's reporter rather than the configuration default.
            processor.getUnderlyingConfiguration().addSchemaSource(source, errorReporter);
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    /**
     * Import components that have been exported using <code>exportComponents()</code>.
     *
     * @param source the document to be imported
     * @throws SaxonApiException if the file cannot be parsed or does not conform to the Saxon Component Model schema.
     */
    @Override
    public void importComponents(Source source) throws SaxonApiException {
        try {
            processor.getUnderlyingConfiguration().importComponents(source);
        } catch (XPathException err) {
            throw new SaxonApiException(err);
        }
    }

    /**
     * Export a compiled schema to a destination, in a form in which it can be reloaded using {@link #importComponents},
     * without the need for schema compilation
     *
     * @param destination the destination to be used for the output
     * @throws SaxonApiException if the export encounters an I/O error, or if unresolved references
     *                           to schema components have been permitted.
     */
    @Override
    public void exportComponents(Destination destination) throws SaxonApiException {
        try {
            Configuration config = processor.getUnderlyingConfiguration();
            // The check runs before a receiver is obtained, so a refused export writes no partial
            // output.
            if (config.getConfigurationProperty(Feature.ALLOW_UNRESOLVED_SCHEMA_COMPONENTS)) {
                throw new SaxonApiException("Exporting to an SCM file is not possible when unresolved references to schema components have been permitted");
            }
            // The output uses the configuration's default serialization properties.
            Receiver out = destination.getReceiver(config.makePipelineConfiguration(), config.obtainDefaultSerializationProperties());
            config.exportComponents(out);
            destination.close();
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    /**
     * Create a SchemaValidator which can be used to perform schema-validation against this Schema
     *
     * @return the newly created SchemaValidator
     */
    @Override
    public SchemaValidator newSchemaValidator() {
        // Components loaded through this manager are held by the processor's configuration, and
        // the validator is created from the same processor.
        return new SchemaValidatorImpl(processor);
    }
}
