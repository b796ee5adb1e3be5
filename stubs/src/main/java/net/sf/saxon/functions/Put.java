// Stand-in for the engine's fn:put (XQuery Update).
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;

public class Put extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) {
        throw new UnsupportedOperationException("Put.call");
    }
}
