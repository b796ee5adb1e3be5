// Stand-in for the engine's processor: entry point for compilers and document builders.
package net.sf.saxon.s9api;

import net.sf.saxon.Configuration;

public class Processor {

    private final boolean licensedEdition;
    private final Configuration configuration = new Configuration();

    /**
     * The flag is only stored: this stub always builds a plain Configuration, where the engine
     * builds a licensed one when it is true.
     */
    public Processor(boolean licensedEdition) {
        this.licensedEdition = licensedEdition;
    }

    public Configuration getUnderlyingConfiguration() {
        return configuration;
    }

    public <T> T getConfigurationProperty(net.sf.saxon.lib.Feature<T> feature) {
        return configuration.getConfigurationProperty(feature);
    }

    public <T> void setConfigurationProperty(net.sf.saxon.lib.Feature<T> feature, T value) {
        configuration.setConfigurationProperty(feature, value);
    }

    public XPathCompiler newXPathCompiler() {


        return new XPathCompiler(this);
    }

    public DocumentBuilder newDocumentBuilder() {
        return new DocumentBuilder();
    }
}
