// Stand-in for the engine's fn:generate-id#1 function.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class GenerateId_1 extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Throws here; Saxon returns a node identifier.
        throw new UnsupportedOperationException("GenerateId_1.call");
    }
}
