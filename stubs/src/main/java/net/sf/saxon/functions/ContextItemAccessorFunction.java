// Stand-in for the engine's zero-arity function that applies its one-argument form to the context item.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class ContextItemAccessorFunction extends SystemFunction {
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        throw new UnsupportedOperationException("ContextItemAccessorFunction.call");
    }

    public net.sf.saxon.expr.Expression makeContextItemExplicit() {
        throw new UnsupportedOperationException("ContextItemAccessorFunction.makeContextItemExplicit");
    }
}
