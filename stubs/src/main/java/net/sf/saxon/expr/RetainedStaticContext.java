// Stand-in for the engine's static context retained by a compiled function or expression.
package net.sf.saxon.expr;

import net.sf.saxon.lib.NamespaceConstant;

public class RetainedStaticContext {

    public String getDefaultCollationName() {
        return NamespaceConstant.CODEPOINT_COLLATION_URI;
    }

    public net.sf.saxon.expr.PackageData getPackageData() {
        return null;
    }
}
