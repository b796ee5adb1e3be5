package com.welromex.expr;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryFunctionLibrary;
import net.sf.saxon.trans.XPathException;

/**
 * A QueryLibraryImpl represents a compiled XQuery library module. When linked into an importing
 * module, its functions and imported global variables are declared in the importer.
 */
public class QueryLibraryImpl extends QueryLibrary {

    public QueryLibraryImpl(StaticQueryContext qenv) throws XPathException {
        super(qenv);
    }

    /**
     * Link this library to a module that imports it
     *
     * @param importer the module that imports this library
     * @throws XPathException if linking fails
     */
    @Override
    public void link(QueryModule importer) throws XPathException {
        // Functions go into the top-level module's library, so they become visible to the whole
        // query and not only to the importing module.
        XQueryFunctionLibrary lib = getGlobalFunctionLibrary();
        for (XQueryFunction fn : lib.getFunctionDefinitions()) {
            importer.getTopLevelModule().getGlobalFunctionLibrary().declareFunction(fn);
        }

        // Each imported variable gets a new declaration owned by the importer. The body is shared,
        // and setOriginalVariable keeps the link back to the library's variable.
        for (GlobalVariable libvar : getImportedGlobalVariables()) {
            GlobalVariable newvar;
            // An external parameter must stay a GlobalParam so that it can still be supplied from
            // outside.
            if (libvar instanceof GlobalParam) {
                newvar = new GlobalParam();
            } else {
                newvar = new GlobalVariable();
            }
            newvar.setPackageData(importer.getPackageData());
            newvar.setVariableQName(libvar.getVariableQName());
            newvar.setRequiredType(libvar.getRequiredType());
            newvar.setBody(libvar.getBody());
            // The library's source location is kept so that errors point into the library module.
            newvar.setLineNumber(libvar.getLineNumber());
            newvar.setColumnNumber(libvar.getColumnNumber());
            newvar.setSystemId(libvar.getSystemId());
            newvar.setOriginalVariable(libvar);
            importer.declareVariable(newvar);
        }

    }
}
