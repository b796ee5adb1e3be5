package com.welromex.ee.extfn.js;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.NamespaceUri;

/**
 * The ixsl extension functions offered to stylesheets compiled as XSLT 3.0. They are the functions
 * of {@link IXSLFunctionSet}: most of them compile normally and fail when evaluated, since they are
 * available only in the browser.
 */

public class IXSL3FunctionSet extends BuiltInFunctionSet {

    private static final IXSL3FunctionSet THE_INSTANCE = new IXSL3FunctionSet();

    public static IXSL3FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private IXSL3FunctionSet() {
        // Every function comes from IXSLFunctionSet; this set registers none of its own, only its
        // namespace and prefix.
        importFunctionSet(IXSLFunctionSet.getInstance());
    }

    /**
     * Get the namespace associated with this function library
     */

    @Override
    public NamespaceUri getNamespace() {
        return NamespaceUri.IXSL;
    }

    @Override
    public String getConventionalPrefix() {
        return "ixsl";
    }
}
