package com.welromex.ee.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * This class is an abstract implementation of the Receiver interface, used as a base class
 * for Receiver classes within the validation pipeline. It does nothing with the events
 * it receives, and implements methods such as close(), open(), and startDocument() as no-ops.
 * <p/>
 * Subclasses override those methods which have real work to do.
 */

public abstract class AbstractReceiver implements Receiver {

    /**
     * Every default method ignores its event; only the pipeline configuration and system ID are
     * stored, for subclasses to read.
     */
    private PipelineConfiguration pipe;
    private String systemId;

    /**
     * Handle a chunk of character content
     *
     * @param chars      the content
     * @param locationId the location of the content in the source, if available
     * @param properties properties of the character content
     * @throws net.sf.saxon.trans.XPathException
     *          for any failure
     */
    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
    }

    /**
     * Notify the end of the event stream
     *
     * @throws net.sf.saxon.trans.XPathException
     *          for any failure
     */
    @Override
    public void close() throws XPathException {
    }

    @Override
    public void comment(UnicodeString content,
                        Location locationId,
                        int properties)
            throws XPathException {
    }

    @Override
    public void endDocument() throws XPathException {
    }

    @Override
    public void endElement() throws XPathException {
    }

    /**
     * Get the Configuration
     *
     * @return the Configuration
     */

    public Configuration getConfiguration() {
        // Fails if setPipelineConfiguration has not been called, because pipe is still null.
        return pipe.getConfiguration();
    }

    /**
     * Get the PipelineConfiguration
     *
     * @return the pipeline configuration used for this pipeline.
     */
    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    @Override
    public void open() throws XPathException {
    }

    @Override
    public void processingInstruction(String name,
                                      UnicodeString remainder, Location locationId,
                                      int properties) throws XPathException {
    }

    /**
     * Set the pipeline configuration
     */
    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        // Must be called before getConfiguration is used.
        this.pipe = pipe;
    }

    /**
     * Notify an unparsed entity URI.
     *
     * @param name     The name of the unparsed entity
     * @param systemID The system identifier of the unparsed entity
     * @param publicID The public identifier of the unparsed entity (which may be null)
     * @throws net.sf.saxon.trans.XPathException
     *          for any failure
     */

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
    }

    /**
     * Set the system ID of the document being read
     */
    @Override
    public void setSystemId(String systemId) {
        // Stored only, so getSystemId can return it.
        this.systemId = systemId;
    }

    /**
     * Start of event stream
     */

    @Override
    public void startDocument(int properties) throws XPathException {
    }

    /**
     * Start tags are dropped by default; a validating subclass overrides this and the other events
     * it must check or forward.
     */
    @Override
    public void startElement(NodeName nameCode,
                             SchemaType type,
                             AttributeMap attributes,
                             NamespaceMap namespaces,
                             Location location,
                             int properties)
            throws XPathException {
    }

    /**
     * Get the System ID of the document being read
     *
     * @return the system ID
     */

    @Override
    public String getSystemId() {
        return systemId;
    }

    /**
     * Ask whether this Receiver (or the downstream pipeline) makes any use of the type annotations
     * supplied on element and attribute events
     *
     * @return true if the Receiver makes any use of this information. If false, the caller
     *         may supply untyped nodes instead of supplying the type annotation
     */
    @Override
    public boolean usesTypeAnnotations() {
        // By default, callers may send untyped nodes to this receiver.
        return false;
    }
}
