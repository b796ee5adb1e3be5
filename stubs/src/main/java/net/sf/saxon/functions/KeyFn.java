// Stand-in for the engine's fn:key function.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class KeyFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Throws instead of finding nodes by key.
        throw new UnsupportedOperationException("KeyFn.call");
    }

    public static net.sf.saxon.expr.Expression internalKeyCall(net.sf.saxon.trans.KeyManager keyManager,
                                                               net.sf.saxon.trans.KeyDefinitionSet keySet,
                                                               String name, net.sf.saxon.expr.Expression value,
                                                               net.sf.saxon.expr.Expression doc,
                                                               net.sf.saxon.expr.parser.RetainedStaticContext rsc) {
        // Throws instead of building the key call expression.
        throw new UnsupportedOperationException("KeyFn.internalKeyCall");
    }
}
