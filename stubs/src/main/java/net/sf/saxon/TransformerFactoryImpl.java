// Stand-in for the engine's JAXP transformer factory.
package net.sf.saxon;

public class TransformerFactoryImpl {

    private Configuration config;

    public TransformerFactoryImpl() {
        this(new Configuration());
    }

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
        throw new UnsupportedOperationException("TransformerFactoryImpl.setAttribute");
    }
}
