package com.welromex.config;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import net.sf.saxon.Configuration;
import net.sf.saxon.jaxp.StreamingTransformerImpl;
import net.sf.saxon.jaxp.TemplatesImpl;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;

/**
 * This class provides the standard JAXP TransformerFactory class, but
 * every transformation will use streaming in the sense
 * that every Transformer created
 * is a StreamingTransformer.
 *
 */

public class StreamingTransformerFactory extends EnterpriseTransformerFactory {

    /**
     * Default constructor
     */

    public StreamingTransformerFactory() {
        // check that XSLT streaming is licensed
        getConfiguration().checkLicensedFeature(2, "XSLT streaming", -1);
    }

    /**
     * Constructor supplied with a Configuration argument
     *
     * @param config a suitable configuration for the new TransformerFactory
     */

    public StreamingTransformerFactory(EnterpriseConfiguration config) {
        // Goes through the overridden setConfiguration, so a configuration passed here gets the
        // same streaming licence check as the default constructor.
        setConfiguration(config);
    }

    /**
     * Set the Configuration to be used by this TransformerFactory
     *
     * @param config the configuration
     */

    @Override
    public void setConfiguration(Configuration config) {
        // The licence check comes before the configuration is stored, so an unlicensed
        // configuration is never installed.
        config.checkLicensedFeature(2, "XSLT streaming", -1);
        super.setConfiguration(config);
    }

    /**
     * Process a stylesheet to generate a Templates object.
     *
     * @param source Source containing the XSLT stylesheet
     * @return a Templates object representing the stylesheet, created in streaming
     *         mode
     */

    @Override
    public synchronized Templates newTemplates(Source source)
            throws TransformerConfigurationException {
        // The cast below assumes the superclass always returns a TemplatesImpl; any other
        // Templates type would fail with ClassCastException.
        Templates t = super.newTemplates(source);
        ((TemplatesImpl) t).setForceStreaming(true);
        return t;
    }

    /**
     * Process a stylesheet to generate a Templates object.
     *
     * @param source Source containing the XSLT stylesheet
     * @param info   the compiler options
     * @return a Templates object representing the stylesheet, created in streaming
     *         mode
     */

    @Override
    public synchronized Templates newTemplates(Source source, CompilerInfo info)
            throws TransformerConfigurationException {
        // Same rule as the one-argument form: compile normally, then force streaming on the
        // result.
        Templates t = super.newTemplates(source, info);
        ((TemplatesImpl) t).setForceStreaming(true);
        return t;
    }

    /**
     * Get a TransformerHandler object that can process SAX
     * ContentHandler events in streaming mode
     *
     * @param templates the compiled transformation code (including
     *                  the compiled stylesheet)
     * @return a TransformerHandler object that can process SAX events
     *         in streaming mode
     */

    @Override
    public TransformerHandler newTransformerHandler(Templates templates)
            throws TransformerConfigurationException {
        // Templates from another processor cannot give a streaming transformer, so they are
        // rejected up front with a clear message.
        if (!(templates instanceof TemplatesImpl)) {
            throw new TransformerConfigurationException("Templates object was not created by Saxon");
        }
        // The cast relies on TemplatesImpl with forced streaming producing a
        // StreamingTransformerImpl; Templates not built by this factory may not.
        StreamingTransformerImpl transformer = (StreamingTransformerImpl) templates.newTransformer();
        try {
            return transformer.newTransformerHandler();
        } catch (XPathException e) {
            // Wraps the Saxon error so callers only see the JAXP checked exception.
            throw new TransformerConfigurationException(e);
        }
    }
}
