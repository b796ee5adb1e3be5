// Stand-in for the engine's callable that delegates to a lambda.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class CallableDelegate implements Callable {
    private final Callable delegate;

    public CallableDelegate(Callable delegate) {
        this.delegate = delegate;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return delegate.call(context, arguments);
    }
}
