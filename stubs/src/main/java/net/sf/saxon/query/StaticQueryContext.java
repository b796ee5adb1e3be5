// Stand-in for the engine's static query context (the query compiler's settings).
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.trans.XPathException;

public class StaticQueryContext {
    private final Configuration config;

    public StaticQueryContext(Configuration config) {
        this.config = config;
    }

    public StaticQueryContext(Configuration config, boolean initialize) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public FunctionLibrary getExtensionFunctionLibrary() {
        return null;
    }

    public XQueryExpression compileQuery(String query) throws XPathException {
        throw new UnsupportedOperationException("StaticQueryContext.compileQuery");
    }

    public void compileLibrary(String query) throws XPathException {
        throw new UnsupportedOperationException("StaticQueryContext.compileLibrary");
    }
}
