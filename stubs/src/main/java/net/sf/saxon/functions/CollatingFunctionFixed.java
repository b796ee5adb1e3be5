// Stand-in for the engine's function whose collation is fixed before it is called.
package net.sf.saxon.functions;

import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;

public abstract class CollatingFunctionFixed extends SystemFunction {

    /**
     * Always the codepoint collator in this stub; Saxon returns the collation fixed for this call.
     */
    public StringCollator getStringCollator() {
        return CodepointCollator.getInstance();
    }

    public net.sf.saxon.expr.sort.AtomicComparer getAtomicComparer(net.sf.saxon.expr.XPathContext context) {
        throw new UnsupportedOperationException("CollatingFunctionFixed.getAtomicComparer");
    }
}
