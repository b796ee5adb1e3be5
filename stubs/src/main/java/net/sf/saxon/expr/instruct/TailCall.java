// Stand-in for the engine's tail call: a deferred call that is completed by processing it.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.trans.XPathException;

public interface TailCall {

    default TailCall processLeavingTail() throws XPathException {
        throw new UnsupportedOperationException("TailCall.processLeavingTail");
    }
}
