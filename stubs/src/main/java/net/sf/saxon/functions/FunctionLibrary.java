// Stand-in for the engine's function library.
package net.sf.saxon.functions;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

public interface FunctionLibrary {
    boolean isAvailable(SymbolicName.F functionName, int languageLevel);

    FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException;
}
