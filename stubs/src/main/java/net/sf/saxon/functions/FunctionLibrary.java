// Stand-in for the engine's function library.
package net.sf.saxon.functions;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

public interface FunctionLibrary {
    boolean isAvailable(SymbolicName.F functionName, int languageLevel);

    FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException;

    default net.sf.saxon.expr.Expression bind(SymbolicName.F functionName, net.sf.saxon.expr.Expression[] staticArgs,
                                              java.util.Map<net.sf.saxon.om.StructuredQName, Integer> keywords,
                                              StaticContext env, java.util.List<String> reasons) throws XPathException {
        // Throws here, where Saxon's libraries bind the call to an expression.
        throw new UnsupportedOperationException("FunctionLibrary.bind");
    }

    default FunctionLibrary copy() {
        return this;
    }
}
