// Stand-in for the engine's static context of an expression.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;

public interface StaticContext {
    Configuration getConfiguration();

    PackageData getPackageData();
}
