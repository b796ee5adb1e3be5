// Stand-in for the engine's partial application: a function with some arguments bound (null = open).
package net.sf.saxon.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class CurriedFunction implements FunctionItem {
    private final FunctionItem targetFunction;
    private final Sequence[] boundValues;

    public CurriedFunction(FunctionItem targetFunction, Sequence[] boundValues) {
        this.targetFunction = targetFunction;
        this.boundValues = boundValues;
    }

    /**
     * Both methods throw, whereas Saxon takes the arity from the null slots and fills them from
     * args.
     */
    @Override
    public int getArity() {
        throw new UnsupportedOperationException("CurriedFunction.getArity");
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        throw new UnsupportedOperationException("CurriedFunction.call");
    }
}
