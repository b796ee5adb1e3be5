// Stand-in for the engine's list of function libraries, searched in order.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

public class FunctionLibraryList implements FunctionLibrary {

    private final List<FunctionLibrary> libraryList = new ArrayList<>();

    public List<FunctionLibrary> getLibraryList() {
        return libraryList;
    }

    public int addFunctionLibrary(FunctionLibrary lib) {
        libraryList.add(lib);
        return libraryList.size() - 1;
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, int languageLevel) {
        for (FunctionLibrary lib : libraryList) {
            if (lib.isAvailable(functionName, languageLevel)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        for (FunctionLibrary lib : libraryList) {
            FunctionItem fi = lib.getFunctionItem(functionName, staticContext);
            if (fi != null) {
                return fi;
            }
        }
        return null;
    }
}
