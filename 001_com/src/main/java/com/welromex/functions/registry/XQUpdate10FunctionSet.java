/*
 * Builds a function set that holds the XPath 3.1 functions plus a two-argument put, filled once in
 * the constructor. A shared instance is made when the class loads, but the public constructor also
 * lets callers create separate copies.
 */
package com.welromex.functions.registry;

import net.sf.saxon.functions.Put;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;

/**
 * This class represents the set of functions defined in the XQuery Update 1.0 specification
 */

public class XQUpdate10FunctionSet extends BuiltInFunctionSet {

    public static XQUpdate10FunctionSet THE_INSTANCE = new XQUpdate10FunctionSet();

    public static XQUpdate10FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    public XQUpdate10FunctionSet() {
        init();
    }

    private void init() {
        importFunctionSet(XPath31FunctionSet.getInstance());
        
        // put takes exactly one node and exactly one string, and returns an optional item built by
        // Put.
        register("put", 2, e -> e
                .populate(Put::new, AnyItemType.getInstance(), OPT, 512).arg(0, Type.NODE_TYPE, ONE, null)
                .arg(1, BuiltInAtomicType.STRING, ONE, null)
        );

    }
}
