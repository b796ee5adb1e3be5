// Stand-in for the engine's fn:count.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Int64Value;

public class Count extends SystemFunction {

    public static int count(SequenceIterator iter) {
        int n = 0;
        while (iter.next() != null) {
            n++;
        }
        return n;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) {
        return new Int64Value(count(arguments[0].iterate()));
    }
}
