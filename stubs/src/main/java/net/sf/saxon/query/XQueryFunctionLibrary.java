// Stand-in for the engine's library of user-declared XQuery functions.
package net.sf.saxon.query;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.trans.XPathException;

public class XQueryFunctionLibrary {
    private final List<XQueryFunction> functions = new ArrayList<>();

    public void declareFunction(XQueryFunction function) throws XPathException {
        // The engine rejects a second function with the same name and arity, but this stub accepts
        // duplicates.
        functions.add(function);
    }

    public Iterable<XQueryFunction> getFunctionDefinitions() {
        return functions;
    }
}
