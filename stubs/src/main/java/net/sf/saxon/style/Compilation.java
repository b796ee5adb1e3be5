// Stand-in for the engine's compilation of a stylesheet package.
package net.sf.saxon.style;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;

/**
 * getPrincipalStylesheetModule always returns null because nothing here sets the module, and
 * compileSingletonPackage throws, unlike Saxon, which compiles the source.
 */
public class Compilation {

    private final Configuration config;
    private final CompilerInfo compilerInfo;

    public Compilation(Configuration config, CompilerInfo info) {
        this.config = config;
        this.compilerInfo = info;
    }

    public Configuration getConfiguration() {
        return config;
    }

    private PrincipalStylesheetModule principalStylesheetModule;

    public PrincipalStylesheetModule getPrincipalStylesheetModule() {
        return principalStylesheetModule;
    }

    public CompilerInfo getCompilerInfo() {
        return compilerInfo;
    }

    public static PreparedStylesheet compileSingletonPackage(Configuration config, CompilerInfo compilerInfo, Source source) throws XPathException {
        throw new UnsupportedOperationException("Compilation.compileSingletonPackage");
    }

    private net.sf.saxon.expr.PackageData packageData;

    public net.sf.saxon.expr.PackageData getPackageData() {
        return packageData;
    }

    public void setPackageData(net.sf.saxon.expr.PackageData packageData) {
        this.packageData = packageData;
    }

    private boolean fallbackToNonStreaming;

    public void setFallbackToNonStreaming(boolean fallback) {
        this.fallbackToNonStreaming = fallback;
    }

    public boolean isFallbackToNonStreaming() {
        return fallbackToNonStreaming;
    }
}
