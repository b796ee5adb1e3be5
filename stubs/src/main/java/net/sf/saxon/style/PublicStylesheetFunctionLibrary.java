// Stand-in for the engine's public stylesheet function library.
package net.sf.saxon.style;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

/**
 * Passes every lookup to the base library; Saxon admits only publicly visible functions.
 */
public class PublicStylesheetFunctionLibrary implements FunctionLibrary {
    private final FunctionLibrary baseLibrary;

    public PublicStylesheetFunctionLibrary(FunctionLibrary baseLibrary) {
        this.baseLibrary = baseLibrary;
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, int languageLevel) {
        return baseLibrary.isAvailable(functionName, languageLevel);
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        return baseLibrary.getFunctionItem(functionName, staticContext);
    }
}
