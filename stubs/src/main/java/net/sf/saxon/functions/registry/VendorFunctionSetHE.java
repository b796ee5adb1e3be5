// Stand-in for the engine's basic vendor function set; its own functions are not rebuilt here.
package net.sf.saxon.functions.registry;

import net.sf.saxon.om.NamespaceUri;

public class VendorFunctionSetHE extends BuiltInFunctionSet {
    private static final VendorFunctionSetHE THE_INSTANCE = new VendorFunctionSetHE();

    public static VendorFunctionSetHE getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public NamespaceUri getNamespace() {
        return NamespaceUri.SAXON;
    }

    @Override
    public String getConventionalPrefix() {
        return "saxon";
    }
}
