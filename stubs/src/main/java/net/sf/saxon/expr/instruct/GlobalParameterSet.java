// Stand-in for the engine's set of global stylesheet parameters.
package net.sf.saxon.expr.instruct;

public class GlobalParameterSet {

    private final java.util.Map<net.sf.saxon.om.StructuredQName, net.sf.saxon.om.GroundedValue> params = new java.util.HashMap<>();

    public void put(net.sf.saxon.om.StructuredQName name, net.sf.saxon.om.GroundedValue value) {
        params.put(name, value);
    }
}
