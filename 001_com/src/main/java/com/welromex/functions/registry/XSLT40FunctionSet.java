/*
 * Gives one shared XSLT 4.0 function set that keeps the XSLT 3.0 set but pairs it with the XPath
 * 4.0 library through correspondingXPathFunctionSet.
 */
package com.welromex.functions.registry;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;

public class XSLT40FunctionSet extends XSLT30FunctionSet {

    private static final XSLT40FunctionSet THE_INSTANCE = new XSLT40FunctionSet();

    public static XSLT40FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    @Override
    protected BuiltInFunctionSet correspondingXPathFunctionSet() {
        return XPath40FunctionSet.getInstance();
    }

    private XSLT40FunctionSet() {}

}
