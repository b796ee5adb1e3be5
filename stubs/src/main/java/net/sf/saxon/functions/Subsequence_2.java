// Stand-in for the engine's fn:subsequence#2 function.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class Subsequence_2 extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Throws instead of returning the subsequence.
        throw new UnsupportedOperationException("Subsequence_2.call");
    }
}
