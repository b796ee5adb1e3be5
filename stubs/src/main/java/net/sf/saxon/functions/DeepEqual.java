// Stand-in for the engine's deep equal.
package net.sf.saxon.functions;

public class DeepEqual extends CollatingFunctionFixed {

    public static class DeepEqualOptions {
        private final net.sf.saxon.ma.map.MapItem options;
        private final String collationName;

        public DeepEqualOptions(net.sf.saxon.ma.map.MapItem options, String collationName,
                                net.sf.saxon.expr.XPathContext context) throws net.sf.saxon.trans.XPathException {
            this.options = options;
            this.collationName = collationName;
        }
    }

    public static boolean deepEqual(net.sf.saxon.om.SequenceIterator op1, net.sf.saxon.om.SequenceIterator op2,
                                    net.sf.saxon.expr.XPathContext context, DeepEqualOptions options)
            throws net.sf.saxon.trans.XPathException {
        // Throws here, where Saxon compares both sequences item by item.
        throw new UnsupportedOperationException("DeepEqual.deepEqual");
    }

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("DeepEqual.call");
    }
}
