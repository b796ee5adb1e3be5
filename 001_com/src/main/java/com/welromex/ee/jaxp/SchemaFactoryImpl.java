package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.sdoc.LSSchemaResolver;

import java.util.function.Supplier;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.type.SchemaException;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * Schema Factory for Saxon. To obtain a SchemaFactory for Saxon, call
 * <p/>
 * SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
 * <p/>
 * From a programming viewpoint, what is returned is (in the Saxon-EE case) a SchemaFactoryImpl
 * that can be used to compile schemas.
 * <p/>
 */

public class SchemaFactoryImpl extends SchemaFactory implements Configuration.ApiProvider {

    /**
     * Three identifiers are accepted as naming XML Schema. The unversioned one leaves the
     * configured XSD version unchanged, while the two versioned ones select 1.0 or 1.1.
     */
    private static final String XSD_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema";
    private static final String XSD10_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema/v1.0";
    private static final String XSD11_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema/v1.1";

    /**
     * Control whether SchemaFactoryImpl is available
     */
    public static boolean ENABLED = true;

    /**
     * This is fixed for the life of the factory. Every schema compiled here is added to this
     * configuration, and every Schema returned wraps its super-schema.
     */
    private final EnterpriseConfiguration config;
    /**
     * This is replaced whenever setErrorHandler is called. The default constructor wraps
     * DRACONIAN_ERROR_HANDLER, but the configuration constructor uses the configuration's own
     * reporter instead.
     */
    private ErrorReporter errorReporter;

    /**
     * Supplying a factory for EnterpriseConfiguration objects allows the class of the
     * configuration created by the default constructor to be changed
     */

    private static Supplier<EnterpriseConfiguration> configurationFactory =
            CSharp.methodRef((Supplier<EnterpriseConfiguration>) EnterpriseConfiguration::new);

    /**
     * The supplier is static, so changing it affects every SchemaFactoryImpl created afterwards by
     * the no-argument constructor. Factories that already exist keep their configuration.
     */
    public static void setConfigurationFactory(Supplier<EnterpriseConfiguration> factory) {
        configurationFactory = factory;
    }

    /**
     * Create a SchemaFactoryImpl using a new (default) Configuration
     */

    public SchemaFactoryImpl() {
        config = configurationFactory.get();
        // The factory registers itself as the configuration's processor. It can do this only here,
        // because only in this constructor does the factory own the configuration.
        config.setProcessor(this);
        // This goes through setErrorHandler, so errorReporter becomes a wrapping reporter. As a
        // result getErrorHandler returns null until a user handler is set.
        setErrorHandler( DRACONIAN_ERROR_HANDLER );
    }

    /**
     * Create a SchemaFactoryImpl using a specified Configuration
     *
     * @param config the Saxon configuration
     */

    public SchemaFactoryImpl(EnterpriseConfiguration config) {
        this.config = config;
        // A configuration that is passed in is checked for the schema-processing licence at
        // construction time, so an unlicensed configuration fails immediately. The default
        // constructor performs no such check.
        config.checkLicensedFeature(1, "schema processing", -1);
        // No error handler is installed here. getErrorHandler therefore returns null, because this
        // reporter is not an ErrorReporterWrappingErrorHandler.
        errorReporter = config.makeErrorReporter();
    }

    /**
     * Determine if a given schema language is supported.
     *
     * @return true for W3C XML Schema
     */

    @Override
    public boolean isSchemaLanguageSupported(String schemaLanguage) {
        // The static ENABLED switch disables support for all languages, for every instance, before
        // any other test is made.
        if (!ENABLED) {
            return false;
        }
        boolean b = isSchemaLanguageSupportedX(schemaLanguage);
        if (System.getProperty("jaxp.debug") != null) {
            config.getLogger().info("Calling com.welromex.SchemaFactoryImpl.isSchemaLanguageSupported(\"" + schemaLanguage +
                    "\"); language supported? " + b);
        }
        // A recognised language is reported as supported only if schema processing is also
        // licensed. An unrecognised language returns false without consulting the licence.
        if (b) {
            boolean licensed = config.isLicensedFeature(1);
            if (System.getProperty("jaxp.debug") != null) {
                config.getLogger().info("Is Saxon-EE schema validation licensed? " + licensed);
            }
            return licensed;
        }
        return false;
    }

    /**
     * A null schemaLanguage throws NullPointerException at the first equals call.
     */
    private boolean isSchemaLanguageSupportedX(String schemaLanguage) {
        if (schemaLanguage.equals(XSD11_LANGUAGE_IDENTIFIER)) {
            // This sets the version on the shared configuration. Schemas compiled later by this
            // factory, and the configuration's other users, see the change.
            config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.1");
            return true;
        } else if (schemaLanguage.equals(XSD10_LANGUAGE_IDENTIFIER)) {
            config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.0");
            return true;
        }
        return schemaLanguage.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI) ||
                schemaLanguage.equals(XSD_LANGUAGE_IDENTIFIER);
    }

    /**
     * An ErrorHandler in which warnings are ignored and errors are thrown as exceptions.
     */

    static ErrorHandler DRACONIAN_ERROR_HANDLER = new ErrorHandler() {
        // Warnings are dropped silently, so only errors and fatal errors stop compilation.
        @Override
        public void warning(SAXParseException exception) throws SAXException {
        }

        @Override
        public void error(SAXParseException exception) throws SAXException {
            // When an error is rethrown, ErrorReporterWrappingErrorHandler.report catches it and
            // records it as a termination message. That is what turns the first error into a
            // failure.
            throw exception;
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }
    };

    /**
     * Set an ErrorHandler
     *
     * @param handler the error() handler controlling the action taken on warnings and errors encountered
     *                while compiling the schemas
     */

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        // A null handler restores the default behaviour rather than removing error handling
        // altogether.
        if (handler == null) {
            handler = DRACONIAN_ERROR_HANDLER;
        }
        // Only schemas compiled after this call see the new reporter. Each newSchema call passes
        // the current reporter when it adds sources.
        errorReporter = new ErrorReporterWrappingErrorHandler(handler);
    }

    /**
     * Get the user-settable ErrorHandler
     *
     * @return the registered error handler, if any; null if none has been set.
     */

    @Override
    public ErrorHandler getErrorHandler() {
        if (errorReporter instanceof ErrorReporterWrappingErrorHandler) {
            ErrorHandler eh = ((ErrorReporterWrappingErrorHandler) errorReporter).getErrorHandler();
            // The default handler is hidden as null, which matches the JAXP contract that null
            // means no handler has been set.
            return eh == DRACONIAN_ERROR_HANDLER ? null : eh;
        } else {
            return null;
        }
    }

    /**
     * Provide an LSResourceResolver that can be used
     *
     * @param lsResourceResolver an instance of {@link org.w3c.dom.ls.LSResourceResolver} that will resolve
     *                           system and public identifiers for resources needed in the schema
     */

    @Override
    public void setResourceResolver(LSResourceResolver lsResourceResolver) {
        // Both resolvers are replaced on the shared configuration. This affects general resource
        // resolution as well as schema URI resolution, not only this factory's schemas.
        config.setResourceResolver(new ResourceResolverWrappingLSResourceResolver(lsResourceResolver));
        // Also use the LSResourceResolver to resolve schema URIs
        config.setSchemaURIResolver(new LSSchemaResolver(lsResourceResolver, config));
    }

    /**
     * Get the user-set LSResourceResolver, if any.
     *
     * @return the registered resolver, if any; null if none has been set
     */

    @Override
    public LSResourceResolver getResourceResolver() {
        // This returns null if the resolver in the configuration was set by some other means and
        // is not a wrapper created here.
        ResourceResolver resolver = config.getResourceResolver();
        if (resolver instanceof ResourceResolverWrappingLSResourceResolver) {
            return ((ResourceResolverWrappingLSResourceResolver)resolver).getLSResourceResolver();
        } else {
            return null;
        }
    }

    /**
     * Compile a schema held in one or more sources
     *
     * @param sources the Source objects containing the text of the schema. These may
     *                be supplied in the form of {@link javax.xml.transform.stream.StreamSource}
     *                {@link javax.xml.transform.sax.SAXSource},{@link javax.xml.transform.dom.DOMSource},
     *                or {@link javax.xml.transform.stax.StAXSource}, or any other subclass of {@link Source}.
     * @return the compiled schema. The original sources are not retained.
     * @throws org.xml.sax.SAXException if the schema document is found to
     *                                  contain an invalid schema
     */

    @Override
    public Schema newSchema(Source[] sources) throws SAXException {
        // All sources in one call are added through the same compiler. An empty array compiles
        // nothing and still returns the super-schema.
        SchemaCompiler compiler = config.newSchemaCompiler();
        try {
            for (Source source : sources) {
                // Each source is added to the configuration and stays there. A later newSchema
                // call therefore also contains the components from earlier calls.
                config.addSchemaSource(source, errorReporter, compiler);
            }
        } catch (SchemaException e) {
            // The first failing source aborts the loop, but sources added before it remain in the
            // configuration.
            throw toSAXException(e);
        }

        // Build a schema that includes both the supplied schema, and the built-in schemas (xsi, etc)
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * Create a special Schema that contains definitions for resolving use of xsi:type, xsi:nil, etc
     *
     * @return a special Schema containing only supporting definitions
     */

    @Override
    public Schema newSchema() {
        // Build a schema that contains schema built-in declarations etc.
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * Set a feature for this {@code SchemaFactory} and {@code Schema}s created by this factory.
     * <p/>
     * <p>
     * Feature names are fully qualified {@link java.net.URI}s.
     * Implementations may define their own features.
     * An {@link org.xml.sax.SAXNotRecognizedException} is thrown if this {@code SchemaFactory} or
     * {@code Schema}s created by this {@code SchemaFactory} can not
     * recognize the feature.
     * <p/>
     * <p>
     * An {@link org.xml.sax.SAXNotSupportedException} is thrown if this {@code SchemaFactory} or
     * {@code Schema}s created by this {@code SchemaFactory} can not
     * support the feature. It is possible for an {@code SchemaFactory} to
     * recognize a feature but to be unable to set its value.
     * <p>
     * <p>
     * This is designed to be compatible with SAX feature names.
     * <p/>
     * <h4>Saxon implementation</h4>
     * Supports <code>XMLConstants.FEATURE_SECURE_PROCESSING</code>; other feature names are passed
     * to the superclass.
     *
     * @param name  Feature name.
     * @param value Is feature state {@code true} or {@code false}.
     * @throws org.xml.sax.SAXNotRecognizedException When the
     *                                                {@code SchemaFactory} does not recognize the property name.
     * @throws org.xml.sax.SAXNotSupportedException   When the
     *                                                {@code SchemaFactory} recognizes the property name but
     *                                                cannot set the requested value.
     * @throws NullPointerException                   If {@code name} is {@code null}.
     */
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        // Only secure processing is stored. It is stored as a parser feature property whose URI is
        // the feature name appended after "parserFeature?uri=".
        if (XMLConstants.FEATURE_SECURE_PROCESSING.equals(name)) {
            getConfiguration().setConfigurationProperty("http://saxon.sf.net/feature/parserFeature?uri=" + name, value);
        } else {
            // Any other name is handled by the JAXP superclass, which rejects it.
            super.setFeature(name, value);
        }
    }

    /**
     * Return the value of a feature.
     * <p/>
     * <p>
     * Feature names are fully qualified {@link java.net.URI}s.
     * Implementations may define their own features.
     * An {@link org.xml.sax.SAXNotRecognizedException} is thrown if this {@code SchemaFactory} or
     * {@code Schema}s
     * created by this {@code SchemaFactory} can not
     * recognize the feature.
     * <p/>
     * <p>
     * An exception is also thrown if this {@code SchemaFactory} or
     * {@code Schema}s created by this {@code SchemaFactory} can not
     * support the feature.
     * <p/>
     * <p>
     * This method is designed to be compatible with {@link org.xml.sax.XMLReader#getFeature(java.lang.String)}.
     * </p>
     * <p/>
     * <h4>Saxon implementation</h4>
     * Supports <code>XMLConstants.FEATURE_SECURE_PROCESSING</code>; other feature names are passed
     * to the superclass.
     *
     * @param name The feature name, which is a fully qualified {@link java.net.URI}.
     * @return The current state of the feature ({@code true} or {@code false}).
     * @throws org.xml.sax.SAXNotRecognizedException When the
     *                                                {@code SchemaFactory} does not recognize the property name.
     * @throws org.xml.sax.SAXNotSupportedException   When the
     *                                                {@code SchemaFactory} recognizes the property name but
     *                                                cannot determine its value at this time.
     * @throws NullPointerException                   If {@code name} is {@code null}.
     * @see #setFeature(String, boolean)
     */
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // The property value is cast to Boolean. If it is unset and comes back null, the unboxing
        // throws NullPointerException.
        if (XMLConstants.FEATURE_SECURE_PROCESSING.equals(name)) {
            return (Boolean) getConfiguration().getConfigurationProperty("http://saxon.sf.net/feature/parserFeature?uri=" + name);
        } else {
            return super.getFeature(name);
        }
    }

    /**
     * Get a property by name.
     * <p/>
     * <p>
     * Property names are fully qualified {@link java.net.URI}s and unique to an implementation.
     * </p>
     * <p/>
     * <h4>Saxon implementation</h4>
     * The value is taken from the Saxon configuration property of the same name.
     *
     * @param name The name of the property to be retrieved.
     * @return Value of the property.
     * @throws org.xml.sax.SAXNotSupportedException  When the
     *                                               {@code SchemaFactory} does not recognize the property name.
     * @throws NullPointerException                  If {@code name} is {@code null}.
     * @see #setProperty(String, Object)
     */
    public Object getProperty(String name) throws SAXNotSupportedException {
        try {
            // Any Saxon configuration property name can be read here. Names the configuration
            // rejects are reported as not supported.
            return config.getConfigurationProperty(name);

        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }


    /**
     * Set a property by name.
     * <p/>
     * <p>
     * Property names are fully qualified {@link java.net.URI}s and unique to an implementation.
     * </p>
     * <p/>
     * <h4>Saxon implementation</h4>
     * <table>
     *   <tr>
     *     <th>URI</th><th>xs:type</th><th>Equivalent URI for use with s9api Processor.setConfigurationProperty()</th>
     *   </tr>
     *   <tr>
     *     <td>http://javax.xml.XMLConstants/property/accessExternalSchema
     *     </td><td>xs:string</td>
     *     <td>http://saxon.sf.net/feature/allowed-protocols</td>
     *   </tr>
     * </table>
     * Other property names are set as Saxon configuration properties.
     *
     * @param name  The name of the property to be set.
     * @param object The value of the property to be set.
     * @throws org.xml.sax.SAXNotRecognizedException When the
     *                                               {@code SchemaFactory} does not recognize the property name.
     * @throws org.xml.sax.SAXNotSupportedException  When the
     *                                               {@code SchemaFactory} recognizes the property name but
     *                                               cannot set the requested value.
     * @throws NullPointerException                  If {@code name} is {@code null}.
     * @see #getProperty(String)
     */
    public void setProperty(String name, Object object) throws SAXNotRecognizedException, SAXNotSupportedException {
        switch (name) {
            // The JAXP access restriction is mapped to Saxon's allowed-protocols list and passed
            // as a string. A null value throws NullPointerException.
            case XMLConstants.ACCESS_EXTERNAL_SCHEMA:
                // equates to FEATURE_ALLOWED_PROTOCOLS
                config.setConfigurationProperty(Feature.ALLOWED_PROTOCOLS, object.toString());
                break;

            default:
                try {
                    // Any other name goes straight to the configuration, so any Saxon feature URI
                    // can be set through this factory.
                    config.setConfigurationProperty(name, object);
                } catch (IllegalArgumentException err) {
                    throw new SAXNotSupportedException(err.getMessage());
                }
        }
    }


    /**
     * Get the Saxon Configuration object
     *
     * @return the Saxon Enterprise configuration
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * ErrorReporter implementation that wraps a user-defined ErrorHandler
     */

    public static class ErrorReporterWrappingErrorHandler implements ErrorReporter {

        private final ErrorHandler handler;

        public ErrorReporterWrappingErrorHandler(ErrorHandler handler) {
            this.handler = handler;
        }

        public void report(XmlProcessingError error) {
            // The processing error is converted to a SAXParseException so that SAX handlers
            // receive the location details.
            SAXParseException exception = toSAXException(XPathException.fromXmlProcessingError(error));
            try {
                if (error.isWarning()) {
                    handler.warning(exception);
                } else {
                    handler.error(exception);
                }
            } catch (SAXException e) {
                // A handler that throws does not propagate its exception. The message becomes the
                // error's termination message, and that is what ends the processing.
                error.setTerminationMessage(e.getMessage());
            }
        }

        public ErrorHandler getErrorHandler() {
            return handler;
        }

    }


    /**
     * Convert a TransformerException to a SAXParseException
     *
     * @param err the original exception
     * @return a SAXParseException retaining the details of the original exception and its error location
     */

    private static SAXParseException toSAXException(TransformerException err) {
        // A SAXParseException that is already wrapped is returned unchanged, which keeps its
        // original locator.
        if (err.getException() instanceof SAXParseException) {
            return (SAXParseException) err.getException();
        }
        SourceLocator loc = err.getLocator();
        // SAXParseException requires a SAX Locator, so any other SourceLocator is copied into a
        // Loc, which can be used as one. A null locator is passed through as null.
        if (loc != null && !(loc instanceof Locator)) {
            loc = new Loc(loc);
        }
        return new SAXParseException(err.getMessage(), (Locator) loc, err);
    }

    /**
     * Convert a SAXException to a TransformerException
     *
     * @param err the original exception
     * @return a TransformerException retaining the details of the original exception
     */

    private static TransformerException toTransformerException(SAXException err) {
        if (err.getException() instanceof TransformerException) {
            return (TransformerException) err.getException();
        }
        return new TransformerException(err);
    }

}
