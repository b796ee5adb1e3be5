// Stand-in for the engine's compiled stylesheet.
package net.sf.saxon;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XsltController;

public class PreparedStylesheet extends Executable {

    private final Configuration config;
    private final Map<String, PreparedStylesheet> nextStylesheetCache = new HashMap<>();

    public PreparedStylesheet(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public PreparedStylesheet getCachedStylesheet(String href, String baseURI) {
        return nextStylesheetCache.get(baseURI + " " + href);
    }

    public void putCachedStylesheet(String href, String baseURI, PreparedStylesheet stylesheet) {
        nextStylesheetCache.put(baseURI + " " + href, stylesheet);
    }

    public SerializationProperties getDeclaredSerializationProperties() {
        throw new UnsupportedOperationException("PreparedStylesheet.getDeclaredSerializationProperties");
    }

    /**
     * Throws here, where the library returns a new controller for a transformation;
     * getDeclaredSerializationProperties likewise throws.
     */
    public XsltController newController() {
        throw new UnsupportedOperationException("PreparedStylesheet.newController");
    }
}
