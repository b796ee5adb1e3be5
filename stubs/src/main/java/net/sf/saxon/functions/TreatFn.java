// Stand-in for the engine's treat fn.
package net.sf.saxon.functions;

public abstract class TreatFn extends SystemFunction {

    /**
     * Every method throws, so no cardinality check happens here.
     */
    public int getRequiredCardinality() {
        throw new UnsupportedOperationException("TreatFn.getRequiredCardinality");
    }

    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("TreatFn.call");
    }

    public net.sf.saxon.expr.parser.RoleDiagnostic makeRoleDiagnostic() {
        throw new UnsupportedOperationException("TreatFn.makeRoleDiagnostic");
    }
}
