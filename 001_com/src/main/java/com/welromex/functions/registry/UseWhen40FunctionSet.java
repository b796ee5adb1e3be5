/*
 * Builds the function library for use-when expressions in two shared instances, one for version 40
 * and one for 31, each made once when the class loads. addXPathFunctions is overridden so that the
 * imported XPath library follows the instance's version.
 */
package com.welromex.functions.registry;

import net.sf.saxon.functions.registry.UseWhen30FunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;

/**
 * The function library containing selected functions (and eventually selected XSLT instructions)
 * that are available in use-when expressions.
 *
 */
public class UseWhen40FunctionSet extends UseWhen30FunctionSet {

    private static final UseWhen40FunctionSet THE_INSTANCE_31 = new UseWhen40FunctionSet(31);
    private static final UseWhen40FunctionSet THE_INSTANCE_40 = new UseWhen40FunctionSet(40);

    public static UseWhen30FunctionSet getInstance(int version) {
        // Only exactly 40 selects the 4.0 instance; any other value, such as 30 or 31, gets the
        // 3.1 one.
        return version == 40 ? THE_INSTANCE_40 : THE_INSTANCE_31;
    }

    protected UseWhen40FunctionSet(int version) {
        super(version);
    }

    @Override
    protected void addXPathFunctions(int version) {
        importFunctionSet(version == 40 ? XPath40FunctionSet.getInstance() : XPath31FunctionSet.getInstance());
    }
}
