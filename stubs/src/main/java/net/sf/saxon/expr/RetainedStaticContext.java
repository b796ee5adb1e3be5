// Stand-in for the engine's static context retained by a compiled function or expression.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.NamespaceConstant;

public class RetainedStaticContext {

    private final Configuration config;
    private String defaultCollationName = NamespaceConstant.CODEPOINT_COLLATION_URI;
    private String staticBaseUri;

    public RetainedStaticContext(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public String getDefaultCollationName() {
        return defaultCollationName;
    }

    public void setDefaultCollationName(String name) {
        this.defaultCollationName = name;
    }

    public String getStaticBaseUriString() {
        return staticBaseUri;
    }

    public void setStaticBaseUriString(String uri) {
        this.staticBaseUri = uri;
    }

    private net.sf.saxon.expr.PackageData packageData;

    public void setPackageData(net.sf.saxon.expr.PackageData packageData) {
        this.packageData = packageData;
    }

    public net.sf.saxon.expr.PackageData getPackageData() {
        return packageData;
    }
}
