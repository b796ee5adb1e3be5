// Stand-in for the engine's templates impl.
package net.sf.saxon.jaxp;

public class TemplatesImpl implements javax.xml.transform.Templates {

    private boolean forceStreaming;

    public void setForceStreaming(boolean force) {
        this.forceStreaming = force;
    }

    @Override
    public javax.xml.transform.Transformer newTransformer() throws javax.xml.transform.TransformerConfigurationException {
        // Throws, as does getOutputProperties, so no transformer can be made.
        throw new UnsupportedOperationException("TemplatesImpl.newTransformer");
    }

    @Override
    public java.util.Properties getOutputProperties() {
        throw new UnsupportedOperationException("TemplatesImpl.getOutputProperties");
    }
}
