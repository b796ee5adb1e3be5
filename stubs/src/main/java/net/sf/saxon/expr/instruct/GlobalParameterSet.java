// Stand-in for the engine's set of global stylesheet parameters.
package net.sf.saxon.expr.instruct;

public class GlobalParameterSet {

    private final java.util.Map<net.sf.saxon.om.StructuredQName, net.sf.saxon.om.GroundedValue> params = new java.util.HashMap<>();

    public net.sf.saxon.om.GroundedValue convertParameterValue(net.sf.saxon.om.StructuredQName name,
                                                              net.sf.saxon.value.SequenceType requiredType,
                                                              boolean convert, net.sf.saxon.expr.XPathContext context)
            throws net.sf.saxon.trans.XPathException {
        // Always throws in this stub, whereas Saxon converts the supplied value to the required
        // type.
        throw new UnsupportedOperationException("GlobalParameterSet.convertParameterValue");
    }

    public net.sf.saxon.om.GroundedValue get(net.sf.saxon.om.StructuredQName name) {
        return params.get(name);
    }


    public void put(net.sf.saxon.om.StructuredQName name, net.sf.saxon.om.GroundedValue value) {

        params.put(name, value);
    }
}
