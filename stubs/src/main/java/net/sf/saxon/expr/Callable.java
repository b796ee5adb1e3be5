// Stand-in for the engine's callable (something invoked with a context and argument values).
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface Callable {
    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;
}
