// Stand-in for the engine's visitor used during static analysis of expressions.
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;

public class ExpressionVisitor {
    private final Configuration config;

    public ExpressionVisitor(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }
}
