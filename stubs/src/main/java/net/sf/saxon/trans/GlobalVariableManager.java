// Stand-in for the engine's manager of the global variables of a package or query.
package net.sf.saxon.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.GlobalVariable;

public interface GlobalVariableManager {

    void addGlobalVariable(GlobalVariable variable) throws XPathException;

    GlobalVariable getEquivalentVariable(Expression select);
}
