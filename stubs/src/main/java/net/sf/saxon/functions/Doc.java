// Stand-in for the engine's fn:doc function.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class Doc extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Throws here; Saxon loads the document.
        throw new UnsupportedOperationException("Doc.call");
    }
}
