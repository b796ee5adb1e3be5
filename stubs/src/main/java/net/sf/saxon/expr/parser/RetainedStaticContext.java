// Stand-in for the engine's static context retained by an expression after compilation.
package net.sf.saxon.expr.parser;

import net.sf.saxon.lib.NamespaceConstant;

public class RetainedStaticContext {

    public RetainedStaticContext() {
    }

    private net.sf.saxon.expr.StaticContext staticContext;

    public RetainedStaticContext(net.sf.saxon.expr.StaticContext sc) {
        this.staticContext = sc;
    }

    /**
     * The codepoint collation URI is fixed here, whereas Saxon returns the default collation of
     * the context the expression was compiled in.
     */
    public String getDefaultCollationName() {
        return NamespaceConstant.CODEPOINT_COLLATION_URI;
    }

    public net.sf.saxon.expr.PackageData getPackageData() {
        return null;
    }

    private String staticBaseUriString;

    public void setStaticBaseUriFromString(String baseUri) {
        this.staticBaseUriString = baseUri;
    }

    public String getStaticBaseUriString() {
        return staticBaseUriString;
    }

    private boolean backwardsCompatibility;

    public void setBackwardsCompatibility(boolean compatible) {
        this.backwardsCompatibility = compatible;
    }

    public boolean isBackwardsCompatibility() {
        return backwardsCompatibility;
    }
}
