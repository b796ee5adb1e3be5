package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Validator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class ValidatorImpl extends Validator {

    /**
     * setErrorHandler, validate and setProperty all replace this pipeline's parse options. Their
     * changes persist across validate calls.
     */
    private final PipelineConfiguration pipe;
    private LSResourceResolver resourceResolver;


    public ValidatorImpl(PipelineConfiguration pipe, PreparedSchema schema) {
        try {
            this.pipe = pipe;
            EnterpriseConfiguration config = (EnterpriseConfiguration)pipe.getConfiguration();
            // A schema failure becomes the unchecked UnsupportedOperationException, because the
            // constructor declares no checked exception.
            config.addSchema(schema);
            // Runs after pipe is assigned. It makes the parse options hold a wrapping invalidity
            // handler from construction onward.
            setErrorHandler(null);
        } catch (SchemaException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    /**
     * Does nothing, so the error handler, resource resolver and parse options set earlier survive
     * a reset.
     */
    public void reset() {
        // do nothing
    }

    /**
     * Validate the given input.
     *
     * @param source The input to be validated.
     * @param result The input validation results.
     * @throws org.xml.sax.SAXException If there is an unrecoverable error while validating the input.
     * @throws java.io.IOException      If there is an error accessing the input.
     */

    public void validate(Source source, Result result) throws SAXException, IOException {
        try {
            Receiver out;
            // With no result, output goes to a Sink and is discarded, so the call only validates.
            if (result == null) {
                out = new Sink(pipe);
            } else {
                SerializerFactory sf = pipe.getConfiguration().getSerializerFactory();
                out = sf.getReceiver(result, new SerializationProperties(), pipe);
            }
            // Strict validation that continues after errors, so every invalidity found is passed
            // to the error handler instead of stopping at the first.
            ParseOptions options = pipe.getParseOptions().
                    withSchemaValidationMode(Validation.STRICT).
                    withContinueAfterValidationErrors(true);
            // Stored back so getErrorHandler and later calls see the same options that are passed
            // to Sender.
            pipe.setParseOptions(options);
            // Errors other than validation failures go through an ErrorReporter that wraps the
            // same handler.
            pipe.setErrorReporter(new SchemaFactoryImpl.ErrorReporterWrappingErrorHandler(getErrorHandler()));
            Sender.send(source, out, options);
        } catch (TransformerException e) {
            // The cause is unwrapped so callers get the SAXException or IOException that was
            // actually thrown. Any other cause is wrapped in a SAXException.
            if (e.getException() instanceof SAXException) {
                throw (SAXException) e.getException();
            } else if (e.getException() instanceof IOException) {
                throw (IOException) e.getException();
            } else {
                throw new SAXException(e);
            }
        }
    }


    /**
     * Set the error handler to be used during validation.
     */

    public void setErrorHandler(ErrorHandler errorHandler) {
        // A null handler selects the draconian handler, as it does at construction.
        if (errorHandler == null) {
            errorHandler = SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER;
        }
        // Validation errors reach the ErrorHandler through a wrapping InvalidityHandler
        InvalidityHandler handler = new InvalidityHandlerWrappingErrorHandler(errorHandler);
        // The updated options are stored back into pipe so the next validate call uses the new
        // handler.
        pipe.setParseOptions(pipe.getParseOptions().withInvalidityHandler(handler));
    }

    /**
     * An InvalityHandler that wraps a (JAXP) ErrorHandler supplied as the argument
     * to the JAXP setErrorHandler() method.
     */

    public static class InvalidityHandlerWrappingErrorHandler implements InvalidityHandler {

        private final ErrorHandler errorHandler;

        public InvalidityHandlerWrappingErrorHandler(ErrorHandler handler) {
            errorHandler = handler;
        }

        /**
         * Start reporting errors to the InvalidityHandler. This call is made once, before any
         * calls to reportInvalidity are made.
         */
        @Override
        public void startReporting(String systemId) throws XPathException {

        }

        /**
         * Notify invalidity.
         *
         * @param failure A ValidationFailure object containing information about the validation error
         * @throws net.sf.saxon.trans.XPathException
         *          if the InvalidityHandler wants validation to terminate immediately
         */
        public void reportInvalidity(Invalidity failure) throws XPathException {
            try {
                // Assumes every Invalidity reported here is a ValidationFailure. Any other kind
                // throws ClassCastException.
                ValidationException exception = ((ValidationFailure)failure).makeException();
                errorHandler.error(new SAXParseException(
                        failure.getMessage(), exception.getLocator(), exception));
            } catch (SAXException e) {
                // A SAXException thrown by the handler becomes an XPathException, which tells the
                // validator to stop immediately.
                throw XPathException.makeXPathException(e);
            }
        }

        public ErrorHandler getErrorHandler() {
            return errorHandler;
        }

        @Override
        public Sequence endReporting() {
            return null;
        }
    }



    /**
     * Get the current error handler.
     *
     * @return The error handler currently in use. This will be
     *         the error handler that was most recently set by a call of
     *         setErrorHandler; otherwise the error handler wrapped by the pipeline's
     *         ErrorReporter (null if that is the draconian handler), or null.
     */

    public ErrorHandler getErrorHandler() {
          // After construction, the parse options hold a wrapper unless another InvalidityHandler
          // has replaced it.
          InvalidityHandler handler = pipe.getParseOptions().getInvalidityHandler();
        if (handler instanceof InvalidityHandlerWrappingErrorHandler) {
            return ((InvalidityHandlerWrappingErrorHandler)handler).getErrorHandler();
        } else {
            // Fallback used when the invalidity handler is not a wrapper: read the handler from
            // the pipeline's ErrorReporter instead.
            ErrorReporter listener = pipe.getErrorReporter();
            if (listener instanceof SchemaFactoryImpl.ErrorReporterWrappingErrorHandler) {
                ErrorHandler eh = ((SchemaFactoryImpl.ErrorReporterWrappingErrorHandler)listener).getErrorHandler();
                        // The draconian handler is reported as null, meaning no handler was
                        // supplied by the caller.
                        return (eh == SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER ? null : eh);
            } else {
                return null;
            }
        }
    }

    /**
     * Sets the <code>LSResourceResolver</code> object for this
     * validator.
     * <p>
     * The getResourceResolver method returns the object that was set by
     * the last call to setResourceResolver.
     * <p>
     * You can also pass <code>null</code> to as <code>resourceResolver</code>
     * argument to clear out the previous handler.
     *
     * @param resourceResolver A new <code>LSResourceResolver</code> value.
     */
    public void setResourceResolver(LSResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    /**
     * Returns the <code>LSResourceResolver</code> object for this
     * validator.
     *
     * @return The <code>LSResourceResolver</code> object for this
     *         validator, or <code>null</code> if none was set.
     */
    public LSResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    /**
     * Saxon additional method to get the Configuration object
     *
     * @return the schema component model
     */
    public Configuration getConfiguration() {
        return pipe.getConfiguration();
    }

    /**
     * Look up a property.
     *
     * @param name The property name, which is a fully-qualified URI. The secure-processing feature and the
     *             accessExternalDTD and accessExternalSchema properties of {@link javax.xml.XMLConstants} are
     *             read from the parse options; any other name is looked up as a Saxon configuration property.
     * @return the value of the property
     * @throws org.xml.sax.SAXNotRecognizedException If the property name is not recognized
     * @throws org.xml.sax.SAXNotSupportedException If processing of the indicated property is not supported
     */
    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // The three JAXP security names are read from the parser properties in the parse options.
        // Every other name goes to the Saxon configuration.
        switch (name) {
            case XMLConstants.FEATURE_SECURE_PROCESSING:
            case XMLConstants.ACCESS_EXTERNAL_DTD:
            case XMLConstants.ACCESS_EXTERNAL_SCHEMA:
                return pipe.getParseOptions().getParserProperty(name);
            default:
                try {
                    return pipe.getConfiguration().getConfigurationProperty(name);
                } catch (IllegalArgumentException err) {
                    throw new SAXNotSupportedException(err.getMessage());
                }
        }
    }

    @Override
    public void setProperty(String name, Object object) throws SAXNotRecognizedException, SAXNotSupportedException {
         switch (name) {
            case XMLConstants.FEATURE_SECURE_PROCESSING:
            case XMLConstants.ACCESS_EXTERNAL_DTD:
                // Stored as a parser property, so it applies to the parser that validate uses.
                pipe.setParseOptions(pipe.getParseOptions().withParserProperty(name, object));
                break;
             // External schema access can be read but never set. Setting it always throws
             // SAXNotSupportedException.
             case XMLConstants.ACCESS_EXTERNAL_SCHEMA:
                 throw new SAXNotSupportedException();
             default:
                 try {
                     // An unknown or rejected name becomes SAXNotSupportedException, never
                     // SAXNotRecognizedException.
                     pipe.getConfiguration().setConfigurationProperty(name, object);
                 } catch (IllegalArgumentException err) {
                     throw new SAXNotSupportedException(err.getMessage());
                 }
        }
    }

}
