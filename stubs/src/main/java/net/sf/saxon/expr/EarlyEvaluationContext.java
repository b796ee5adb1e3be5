// Stand-in for the engine's early evaluation context: a dynamic context for evaluation at compile time.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;

public class EarlyEvaluationContext implements XPathContext {

    private final Configuration config;

    public EarlyEvaluationContext(Configuration config) {
        this.config = config;
    }

    @Override
    public Configuration getConfiguration() {
        return config;
    }
}
