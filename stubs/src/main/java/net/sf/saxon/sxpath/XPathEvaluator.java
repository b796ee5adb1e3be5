// Stand-in for the engine's XPath compiler front end.
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;

public class XPathEvaluator {

    private final Configuration config;
    private IndependentContext staticContext;

    public XPathEvaluator(Configuration config) {
        this.config = config;
        this.staticContext = new IndependentContext(config);
    }

    public Configuration getConfiguration() {
        return config;
    }

    public IndependentContext getStaticContext() {
        return staticContext;
    }

    public void setStaticContext(IndependentContext context) {
        this.staticContext = context;
    }

    /**
     * Throws in this stub; Saxon parses the text against the static context here.
     */
    public XPathExpression createExpression(String expression) throws XPathException {
        throw new UnsupportedOperationException("XPathEvaluator.createExpression");
    }
}
