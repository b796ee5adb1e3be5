// Stand-in for the engine's Java platform services.
package net.sf.saxon.java;

import net.sf.saxon.Configuration;
import net.sf.saxon.Platform;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.lib.IDynamicLoader;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.DynamicLoader;
import net.sf.saxon.trans.XPathException;

public class JavaPlatform implements Platform {

    @Override
    public void initialize(Configuration config) {
    }

    public boolean hasICUCollator() {
        return false;
    }

    @Override
    public boolean hasICUNumberer() {
        return false;
    }

    @Override
    public IDynamicLoader getDefaultDynamicLoader() {
        return new DynamicLoader();
    }

    public void addFunctionLibraries(FunctionLibraryList list, Configuration config, int hostLanguage) {
    }

    /**
     * Registers no object models here, unlike Saxon.
     */
    public void registerAllBuiltInObjectModels(Configuration config) {
    }

    public StringCollator makeUcaCollator(String uri, Configuration config) throws XPathException {
        // Throws instead of returning a UCA collator.
        throw new UnsupportedOperationException("JavaPlatform.makeUcaCollator");
    }
}
