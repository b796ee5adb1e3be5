// Stand-in for the engine's deep-equal with collation and flags.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class SaxonDeepEqual extends SystemFunction {
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        throw new UnsupportedOperationException("SaxonDeepEqual.call");
    }
}
