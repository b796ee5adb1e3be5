// Stand-in for the engine's streaming transformer impl.
package net.sf.saxon.jaxp;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.URIResolver;

public class StreamingTransformerImpl extends Transformer {

    private final Map<String, Object> parameters = new HashMap<>();
    private Properties outputProperties = new Properties();
    private URIResolver uriResolver;
    private ErrorListener errorListener;

    public javax.xml.transform.sax.TransformerHandler newTransformerHandler() throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("StreamingTransformerImpl.newTransformerHandler");
    }

    @Override
    public void transform(Source xmlSource, Result outputTarget) {
        // Throws instead of running the transformation.
        throw new UnsupportedOperationException("StreamingTransformerImpl.transform");
    }

    @Override
    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    @Override
    public Object getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public void clearParameters() {
        parameters.clear();
    }

    @Override
    public void setURIResolver(URIResolver resolver) {
        this.uriResolver = resolver;
    }

    @Override
    public URIResolver getURIResolver() {
        return uriResolver;
    }

    @Override
    public void setOutputProperties(Properties oformat) {
        // Null leaves no properties instead of the stylesheet's defaults, as JAXP specifies.
        this.outputProperties = oformat == null ? new Properties() : oformat;
    }

    @Override
    public Properties getOutputProperties() {
        // Returns the stored object itself, so edits change this transformer, whereas JAXP
        // specifies a copy.
        return outputProperties;
    }

    @Override
    public void setOutputProperty(String name, String value) {
        // Accepts any name, whereas JAXP requires an IllegalArgumentException for unrecognized
        // names.
        outputProperties.setProperty(name, value);
    }

    @Override
    public String getOutputProperty(String name) {
        return outputProperties.getProperty(name);
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public ErrorListener getErrorListener() {
        return errorListener;
    }
}
