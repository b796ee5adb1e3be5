// Stand-in for the engine's visitor used during static analysis of expressions.
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;

/**
 * make throws UnsupportedOperationException in this stub, while Saxon's make builds and returns a
 * new visitor for the given static context.
 */
public class ExpressionVisitor {
    private final Configuration config;

    public ExpressionVisitor(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    private net.sf.saxon.expr.StaticContext staticContext;

    public net.sf.saxon.expr.StaticContext getStaticContext() {
        return staticContext;
    }

    public void setStaticContext(net.sf.saxon.expr.StaticContext staticContext) {
        this.staticContext = staticContext;
    }

    private String targetEdition = "EE";

    public String getTargetEdition() {
        return targetEdition;
    }

    public void setTargetEdition(String edition) {
        this.targetEdition = edition;
    }

    private boolean inliningFunctions;

    public boolean isInliningFunctions() {
        return inliningFunctions;
    }

    public void setInliningFunctions(boolean inlining) {
        this.inliningFunctions = inlining;
    }

    private boolean optimizeForStreaming;

    public boolean isOptimizeForStreaming() {
        return optimizeForStreaming;
    }

    public void setOptimizeForStreaming(boolean option) {
        this.optimizeForStreaming = option;
    }

    private boolean suppressWarnings;

    public boolean isSuppressWarnings() {
        return suppressWarnings;
    }

    public void setSuppressWarnings(boolean suppress) {
        this.suppressWarnings = suppress;
    }

    /**
     * The body is empty, so every warning is dropped; Saxon's visitor passes the warning on to be
     * reported unless warnings are suppressed.
     */
    public void issueWarning(String message, String errorCode, net.sf.saxon.s9api.Location locator) {
    }

    public static ExpressionVisitor make(net.sf.saxon.expr.StaticContext env) {
        throw new UnsupportedOperationException("ExpressionVisitor.make");
    }
}
