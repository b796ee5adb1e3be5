// Stand-in for the engine's evaluator that adds an updating expression's changes to a pending update list.
package net.sf.saxon.expr.elab;

import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface UpdateEvaluator {
    void registerUpdates(XPathContext context, PendingUpdateList pul) throws XPathException;
}
