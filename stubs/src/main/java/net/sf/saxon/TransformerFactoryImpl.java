// Stand-in for the engine's JAXP transformer factory.
package net.sf.saxon;

public class TransformerFactoryImpl implements Configuration.ApiProvider {

    private Configuration config;

    public TransformerFactoryImpl(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        config.setConfigurationProperty(name, value);
    }

    public Object getAttribute(String name) throws IllegalArgumentException {
        return config.getConfigurationProperty(name);
    }

    /**
     * Throws UnsupportedOperationException, where JAXP's newTemplates compiles the source into
     * Templates; the other newTemplates and newTransformerHandler also throw.
     */
    public javax.xml.transform.Templates newTemplates(javax.xml.transform.Source source)
            throws javax.xml.transform.TransformerConfigurationException {
        throw new UnsupportedOperationException("TransformerFactoryImpl.newTemplates");
    }

    public javax.xml.transform.Templates newTemplates(javax.xml.transform.Source source, net.sf.saxon.trans.CompilerInfo info)
            throws javax.xml.transform.TransformerConfigurationException {
        throw new UnsupportedOperationException("TransformerFactoryImpl.newTemplates");
    }

    public javax.xml.transform.sax.TransformerHandler newTransformerHandler(javax.xml.transform.Templates templates)
            throws javax.xml.transform.TransformerConfigurationException {
        throw new UnsupportedOperationException("TransformerFactoryImpl.newTransformerHandler");
    }
}
