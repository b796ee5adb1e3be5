// Stand-in for the engine's function item that runs a callable.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;

public class CallableFunction implements FunctionItem {
    private final int arity;
    private final Callable callable;
    private final FunctionItemType type;

    public CallableFunction(int arity, Callable callable, FunctionItemType type) {
        this.arity = arity;
        this.callable = callable;
        this.type = type;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        return callable.call(context, args);
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    public FunctionItemType getFunctionItemType() {
        return type;
    }
}
