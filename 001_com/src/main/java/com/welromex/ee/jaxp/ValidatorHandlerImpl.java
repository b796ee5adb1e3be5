package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.validate.ValidationContext;

import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.LexicalHandler;

/**
 * A <code>ValidatorHandler</code> is a "push" validator: it is itself a ContentHandler: it receivess the
 * events and passes them on to the next receiver in a pipeline. The plumbing is set up so that for
 * this receiver, it is the TypedContentHandler that receives the ContentHandler calls.
 * <p>
 *  This is essentially a rather clumsy version of a JAXP mechanism that exists in more direct form
 *  on the Saxon <code>Receiver</code> interface: it's just that if you want to operate with
 *  events sent to a ContentHandler interface, then you have to insert an additional step
 *  to convert these to a Receiver, which wastes resources, and on top of that (in the Saxon
 *  implementation of ValidatorHandler) it requires you to insert a step using a <code>TypedContentHandler</code>
 *  so that annotations can be directly conveyed.
 */

public class ValidatorHandlerImpl extends ValidatorHandler
        implements ContentHandler, LexicalHandler, DTDHandler {

    /**
     * Target of every ContentHandler, LexicalHandler and DTDHandler call. It must be set before
     * the first event arrives, or the call throws NullPointerException.
     */
    private ReceivingContentHandler next;
    /**
     * Holds the user's ContentHandler and supplies type information. It must be set before
     * setContentHandler, getContentHandler or getTypeInfoProvider is called.
     */
    private TypedContentHandler finalProxy;
    /**
     * Must be set before the error-handler, property or configuration methods are called, because
     * they all read it.
     */
    private PipelineConfiguration pipe;
    private LSResourceResolver resourceResolver;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setReceivingContentHandler(ReceivingContentHandler rch) {
        next = rch;
    }

    /**
     * Set the finalProxy, which is the receiver that receives calls from the last step in
     * the pipeline
     *
     * @param proxy the finalProxy
     */

    public void setFinalProxy(TypedContentHandler proxy) {
        finalProxy = proxy;
    }


    /**
     * Sets the <code>ContentHandler</code>, to which this validator
     * will send SAX events.
     *
     * <p>
     * Once the <code>ContentHandler</code> is set, it won't be changed
     * until this method is called again.
     *
     * @param receiver the next <code>ContentHandler</code>
     */
    public void setContentHandler(ContentHandler receiver) {
        // The user's handler is held by the final proxy, not by this object, so events reach it
        // only after passing through the whole pipeline.
        finalProxy.setUnderlyingContentHandler(receiver);
    }

    /**
     * Returns the <code>ContentHandler</code> to which this validator
     * will send SAX events.
     *
     * @return the <code>ContentHandler</code> set by the {@link #setContentHandler(org.xml.sax.ContentHandler)} method. Can be <code>null</code>.
     */
    public ContentHandler getContentHandler() {
        return finalProxy.getUnderlyingContentHandler();
    }

    /**
     * Sets the <code>ErrorHandler</code>, to which this validator
     * will send detected errors.
     *
     * <p>
     * Once the <code>ErrorHandler</code> is set, it won't be changed
     * until this method is called again. If <code>null</code> is supplied,
     * the draconian error handler is used.
     *
     * @param errorHandler the next <code>ErrorHandler</code>
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        // A null handler selects the draconian handler, so the invalidity handler installed below
        // never wraps null.
        if (errorHandler == null) {
            errorHandler = SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER;
        }
        // Assumes a ValidationContext is registered in the pipeline under its class name. Without
        // one, this throws NullPointerException.
        ValidationContext vc = (ValidationContext) pipe.getComponent(ValidationContext.class.getName());
        vc.setInvalidityHandler(new ValidatorImpl.InvalidityHandlerWrappingErrorHandler(errorHandler));
    }

    /**
     * Returns the <code>ErrorHandler</code> to which this validator
     * will send detected errors.
     *
     * @return the <code>ErrorHandler</code> set by the {@link #setErrorHandler(org.xml.sax.ErrorHandler)} method. Can be <code>null</code>.
     */
    public ErrorHandler getErrorHandler() {
        ValidationContext vc = (ValidationContext) pipe.getComponent(ValidationContext.class.getName());
        // Returns null when no ValidationContext is registered, or when its invalidity handler was
        // installed by something other than setErrorHandler.
        if (vc != null && vc.getInvalidityHandler() instanceof ValidatorImpl.InvalidityHandlerWrappingErrorHandler) {
            return ((ValidatorImpl.InvalidityHandlerWrappingErrorHandler) vc.getInvalidityHandler()).getErrorHandler();
        } else {
            return null;
        }
    }

    /**
     * Sets the <code>LSResourceResolver</code> object for this
     * validator.
     * <p>
     * The getResourceResolver method returns the object that was set by
     * the last call to setResourceResolver.
     * <p>
     * You can also pass <code>null</code> to as <code>resourceResolver</code> argument
     * to clear out the previous handler.
     */
    public void setResourceResolver(LSResourceResolver resourceResolver) {
        // The resolver is only stored here and returned by the getter. Nothing in this class
        // passes it to the pipeline.
        this.resourceResolver = resourceResolver;
    }

    /**
     * Returns the <code>LSResourceResolver</code> object for this
     * validator.
     *
     * @return The <code>LSResourceResolver</code> object for this
     * validator, or <code>null</code> if none was set.
     */
    public LSResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    /**
     * Gets the <code>TypeInfoProvider</code>. The information exhibited by
     * this <code>TypeInfoProvider</code> is available during the invocation
     * of {@link org.xml.sax.ContentHandler} methods.
     */
    public TypeInfoProvider getTypeInfoProvider() {
        return finalProxy.getTypeInfoProvider();
    }

    public void setDocumentLocator(Locator locator) {
        next.setDocumentLocator(locator);
    }

    /**
     * Properties are read from the Saxon configuration, which other users of that configuration
     * share. An unknown or rejected name becomes SAXNotSupportedException, never
     * SAXNotRecognizedException.
     */
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            return pipe.getConfiguration().getConfigurationProperty(name);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Setting a property changes the shared configuration, not just this handler.
     */
    public void setProperty(String name, Object object) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            pipe.getConfiguration().setConfigurationProperty(name, object);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    public EnterpriseConfiguration getConfiguration() {
        // Throws ClassCastException if the pipeline's configuration is not an
        // EnterpriseConfiguration.
        return (EnterpriseConfiguration) pipe.getConfiguration();
    }

    /////////////////
    // ContentHandler methods
    ////////////////

    public void startDocument() throws SAXException {
        // Every ContentHandler event is forwarded unchanged to the receiving content handler,
        // which starts the validation pipeline.
        next.startDocument();
    }

    public void endDocument() throws SAXException {
        next.endDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        next.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        next.endPrefixMapping(prefix);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        next.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        next.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        next.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        next.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        next.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
        next.skippedEntity(name);
    }

    /////////////////
    // LexicalHandler methods
    ////////////////

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        // Lexical events are forwarded unchanged, so comments, CDATA boundaries and entity
        // boundaries reach the pipeline as well.
        next.startDTD(name, publicId, systemId);
    }

    public void endDTD() throws SAXException {
        next.endDTD();
    }

    public void startEntity(String name) throws SAXException {
        next.startEntity(name);
    }

    public void endEntity(String name) throws SAXException {
        next.endEntity(name);
    }

    public void startCDATA() throws SAXException {
        next.startCDATA();
    }

    public void endCDATA() throws SAXException {
        next.endCDATA();
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
        next.comment(ch, start, length);
    }

    //////////////
    // DTDHandler methods
    ///////////////

    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        // DTD declarations are forwarded unchanged, so unparsed entities and notations stay
        // available downstream.
        next.notationDecl(name, publicId, systemId);
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
        next.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
}
