package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;

import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.NamespaceDifferencer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.type.SchemaException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * XMLReader class that wraps an existing XMLReader and applies schema validation to the parse events
 * emanating from that XMLReader.
 *
 * In general the properties and features of the wrapped parser are available to applications
 * through the accessor functions (e.g. getFeature, getProperty) of this class.
 *
 * However, attempts to set properties or features relating to schema validation
 * (http://apache.org/xml/features/validation/schema, http://xml.org/sax/features/validation, 
 *   http://apache.org/xml/features/validation/schema-full-checking,
 *   http://apache.org/xml/features/disallow-doctype-decl,
 *   http://apache.org/xml/properties/schema/external-schemaLocation,
 *   http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation 
 *   and all Saxon-specific properties are intercepted by this class rather than
 *   modifying the underlying XMLReader. Similarly requests to get Saxon-specific features or properties 
 *   are responded to by this class.
 */

public class ValidatingReader implements XMLReader {

    private final EnterpriseConfiguration config;
    private final XMLReader parser;
    private ContentHandler contentHandler;

    /**
     * Create a ValidatingReader.
     * This method creates a new Saxon EnterpriseConfiguration to handle the validation. If an existing
     * Saxon EnterpriseConfiguration is available, it is better to use the {@link #ValidatingReader(EnterpriseConfiguration)}
     * constructor which allows this configuration to be supplied as an argument.
     */

    public ValidatingReader() {
        // This creates a new configuration that has no schemas registered. Schemas have to be
        // added to it, for example through setProperty, before validation can succeed.
        this(new EnterpriseConfiguration());
    }

    /**
     * Create a Validating reader with a specific Saxon EnterpriseConfiguration, wrapping the
     * source parser of that configuration.
     *
     * @param config the EnterpriseConfiguration to be used for the validation process. This must be the Configuration
     * to which any schemas used for validation are registered.
     */

    public ValidatingReader(EnterpriseConfiguration config) {
        // This wraps the configuration's source parser, so settings that are passed through reach
        // that parser.
        this(config, config.getSourceParser());
    }

    /**
     * Create a Validating reader with a specific Saxon EnterpriseConfiguration, using a supplied
     * XMLReader.
     *
     * @param config     the Saxon EnterpriseConfiguration (essential if schema-awareness features are to be used)
     * @param baseReader the XMLReader to be wrapped by the ValidatingReader. This XMLReader is used to
     *                   generate the XML parsing events. Because it is wrapped by the ValidatingReader, validation
     *                   will normally be disabled at the level of the underlying reader.
     */

    public ValidatingReader(EnterpriseConfiguration config, XMLReader baseReader) {
        this.config = config;
        this.parser = baseReader;
    }


    /**
     * Get the value of a feature/property
     * @param name   the feature/property name
     * @return the value of the feature/property
     * @throws SAXNotRecognizedException if the feature/property is not recognized
     * @throws SAXNotSupportedException if the feature/property is not supported
     */

    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // Saxon feature names are answered from the configuration. A non-boolean property is
        // reported as not recognised, even though it exists.
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                Object result = config.getConfigurationProperty(name);
                if (result instanceof Boolean) {
                    return (Boolean)result;
                } else {
                    throw new SAXNotRecognizedException("Feature name " + name + " is recognized, but is not boolean");
                }
            } catch (IllegalArgumentException e) {
                throw new SAXNotRecognizedException(e.getMessage());
            }
        } else {
            return parser.getFeature(name);
        }
    }

    /**
     * Set the value of a feature/property
     * @param name   The feature/property name
     * @param value  The requested value for the feature/property
     * @throws SAXNotRecognizedException if the feature/property is not recognized
     * @throws SAXNotSupportedException if the feature/property is not supported
     */

    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        // Saxon features are set as boolean configuration properties. They never reach the wrapped
        // parser.
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                config.setBooleanProperty(name, value);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else if (name.equals("http://xml.org/sax/features/validation") ||
                name.equals("http://apache.org/xml/features/validation/schema") ||
                name.equals("http://apache.org/xml/features/validation/schema-full-checking") ||
                name.equals("http://apache.org/xml/features/disallow-doctype-decl")) {
            // we do validation ourselves, so these instructions are intercepted rather than passed to the parser
        } else {
            // Features that are not intercepted go to the wrapped parser. The four
            // validation-related names above are silently ignored, so they have no effect at all.
            parser.setFeature(name, value);
        }
    }

    /**
     * Get the value of a named property
     * @param name The name of the property.
     * @return The value of the property.
     * @throws SAXNotRecognizedException if the property is not recognized
     * @throws SAXNotSupportedException if the property is not supported
     */

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // Saxon properties are read from the configuration. Every other property is read from the
        // wrapped parser.
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                return config.getConfigurationProperty(name);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }

        } else {            
            return parser.getProperty(name);
        }
    }

    /**
     * Set the value of a named property
     * @param name  The name of the property.
     * @param value The new value of the property.
     * @throws org.xml.sax.SAXNotRecognizedException if the property is not recognized
     * @throws org.xml.sax.SAXNotSupportedException if the property is not supported
     */

    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                config.setConfigurationProperty(name, value);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else if (name.equals("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation")) {
            try {
                // The value must be a String, otherwise a ClassCastException is thrown. The schema
                // is added to the shared configuration and remains there for later parses.
                config.addSchemaSource(new StreamSource((String)value));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in no-namespace schema document: " + err.getMessage());
            }
        } else if (name.equals("http://apache.org/xml/properties/schema/external-schemaLocation")) {
            // value contains namespace URI then location URI, space-separated
            int space = value.toString().indexOf(' ');
            // A missing space, or a space at index 0, leaves no namespace before the location, so
            // the value is rejected.
            if (space <= 0) {
                throw new SAXNotSupportedException("Value of property " + name +
                        " contains no space. Value should contain namespace URI and schema location URI, space-separated.");
            }
            // Only the first pair is used. The token after the first space is taken as the
            // location, and the namespace part is ignored.
            String locationURI = value.toString().substring(space + 1).trim().split("\\s+")[0];
            try {
                config.addSchemaSource(new StreamSource(locationURI));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in schema document: " + err.getMessage());
            }
        } else {
            parser.setProperty(name, value);
        }
    }

    /**
     * Allow an application to register an entity resolver.
     *
     * If the application does not register an entity resolver, the XMLReader will
     * perform its own default resolution.
     * <p/>
     * <p>Applications may register a new or different resolver in the
     * middle of a parse, and the SAX parser must begin using the new
     * resolver immediately.</p>
     *
     * @param resolver The entity resolver.
     */

    public void setEntityResolver(EntityResolver resolver) {
        // Entity resolution is left entirely to the wrapped parser. Only content events are
        // diverted.
        parser.setEntityResolver(resolver);
    }

    /**
     * Return the current entity resolver.
     *
     * @return The current entity resolver, or null if none
     *         has been registered.
     * @see #setEntityResolver
     */

    public EntityResolver getEntityResolver() {
        return parser.getEntityResolver();
    }

    /**
     * Allow an application to register a DTD event handler.
     *
     * If the application does not register a DTD handler, all DTD
     * events reported by the SAX parser will be silently ignored.
     * <p/>
     * <p>Applications may register a new or different handler in the
     * middle of a parse, and the SAX parser must begin using the new
     * handler immediately.</p>
     *
     * @param handler The DTD handler.
     */

    public void setDTDHandler(DTDHandler handler) {
        parser.setDTDHandler(handler);
    }

    /**
     * Return the current DTD handler.
     *
     * @return The current DTD handler, or null if none
     *         has been registered.
     * @see #setDTDHandler
     */

    public DTDHandler getDTDHandler() {
        return parser.getDTDHandler();
    }

    /**
     * Allow an application to register a content event handler.
     *
     * If the application does not register a content handler, all
     * content events reported by the SAX parser will be silently
     * ignored. The handler is picked up when a parse starts.
     *
     * @param handler The content handler.
     */

    public void setContentHandler(ContentHandler handler) {
        // The handler is only stored here. It is connected into the pipeline when parse calls
        // setValidator, so setting it during a parse has no effect until the next parse.
        contentHandler = handler;
    }

    /**
     * Return the current content handler.
     *
     * @return The current content handler, or null if none
     *         has been registered.
     * @see #setContentHandler
     */

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    /**
     * Allow an application to register an error event handler.
     * The handler is set on the underlying parser, and is also used
     * to report validation errors.
     *
     * @param handler The error handler.
     */

    public void setErrorHandler(ErrorHandler handler) {
        // The handler set on the parser is also read by setValidator at the start of each parse to
        // report validation errors. Changing it during a parse does not affect the validator.
        parser.setErrorHandler(handler);
    }

    /**
     * Return the current error handler.
     *
     * @return The current error handler, or null if none
     *         has been registered.
     * @see #setErrorHandler
     */

    public ErrorHandler getErrorHandler() {
        return parser.getErrorHandler();
    }

    /**
     * Get the Saxon Configuration in use.
     *
     * @return The underlying Saxon Configuration object
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    public void parse(InputSource input) throws IOException, SAXException {
        // The validator has to be installed before parsing starts, because it replaces the
        // parser's content handler.
        setValidator(input.getSystemId());
        parser.parse(input);
    }

    public void parse(String systemId) throws IOException, SAXException {
        setValidator(systemId);
        parser.parse(systemId);
    }

    /**
     * Route the parser's events through a schema validator to the registered content handler
     *
     * @param systemId the system identifier of the document being parsed
     */

    private void setValidator(String systemId) {
        // A fresh pipeline and validator are built for every parse, so no validation state carries
        // over between documents.
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        // Validation errors are reported through the parser's error handler. If no handler is
        // registered, the wrapper holds null.
        pipe.setErrorReporter(new SchemaFactoryImpl.ErrorReporterWrappingErrorHandler(parser.getErrorHandler()));
        Receiver output;
        // If there is no content handler, events are still validated and then discarded, so the
        // validation errors are still reported.
        if (contentHandler == null) {
            output = new Sink(pipe);
        } else {
            ContentHandlerProxy chp = new ContentHandlerProxy(contentHandler);
            chp.setPipelineConfiguration(pipe);
            // NamespaceDifferencer sits in front of the proxy that forwards events to the SAX
            // content handler.
            output = new NamespaceDifferencer(chp);
        }
        // The configuration's validation mode is kept only when it is LAX. Any other mode,
        // including none, is forced to STRICT. The top-level element and type constraints come
        // from the configuration.
        ParseOptions options = pipe.getParseOptions().withCheckEntityReferences(true)
            .withSchemaValidationMode(
                config.getSchemaValidationMode() == Validation.LAX ? Validation.LAX : Validation.STRICT)
            .withTopLevelElement(config.getParseOptions().getTopLevelElement())
            .withTopLevelType(config.getParseOptions().getTopLevelType())
            .withSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
        Receiver receiver = config.getDocumentValidator(output, systemId, options, null);
        ReceivingContentHandler rch = new ReceivingContentHandler();
        rch.setPipelineConfiguration(output.getPipelineConfiguration());
        rch.setReceiver(receiver);
        // From here on, the wrapped parser's content handler is the validator chain. Calling
        // parser.getContentHandler would return this chain, not the user's handler.
        parser.setContentHandler(rch);
    }


}
