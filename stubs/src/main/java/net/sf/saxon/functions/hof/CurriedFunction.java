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

    @Override
    public int getArity() {
        int open = 0;
        for (Sequence s : boundValues) {
            if (s == null) {
                open++;
            }
        }
        return open;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        Sequence[] full = new Sequence[boundValues.length];
        for (int i = 0, j = 0; i < full.length; i++) {
            full[i] = boundValues[i] != null ? boundValues[i] : args[j++];
        }
        return targetFunction.call(context, full);
    }
}
