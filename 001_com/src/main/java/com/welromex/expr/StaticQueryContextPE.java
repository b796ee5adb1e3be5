package com.welromex.expr;

import com.welromex.config.ProfessionalConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.query.StaticQueryContext;

/**
 * A StaticQueryContext contains information used while parsing (compiling) a query or XQuery function
 * module.
 */
public class StaticQueryContextPE extends StaticQueryContext {

    /**
     * This stays null until setExtensionFunctionLibrary is called, and the getter then returns
     * null.
     */
    private FunctionLibrary extensionFunctionLibrary;

    /**
     * Create a StaticQueryContext object for a free-standing query
     *
     * @param config the Saxon Configuration. The Configuration defines the universal
     *               set of in-scope objects (functions, collations, element names, etc) and options (schema-awareness,
     *               backwards compatibility, etc).
     */

    public StaticQueryContextPE(Configuration config) {
        super(config);
    }

    /**
     * Create a StaticQueryContext object
     *
     * @param config the Saxon Configuration. The Configuration defines the universal
     *               set of in-scope objects (functions, collations, element names, etc) and options (schema-awareness,
     *               backwards compatibility, etc).
     */

    public StaticQueryContextPE(ProfessionalConfiguration config, boolean initialize) {
        super(config, initialize);
    }

    /**
     * The library is held by reference, and a later call replaces it.
     */
    public void setExtensionFunctionLibrary(FunctionLibrary lib) {
        this.extensionFunctionLibrary = lib;
    }

    @Override
    public FunctionLibrary getExtensionFunctionLibrary() {
        return extensionFunctionLibrary;
    }

}
