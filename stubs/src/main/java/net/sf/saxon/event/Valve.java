// Stand-in for the engine's valve.
package net.sf.saxon.event;

/**
 * Nothing sets diverted, so wasDiverted always gives false, unlike Saxon.
 */
public class Valve extends ProxyReceiver {

    private final net.sf.saxon.om.NamespaceUri testNamespace;
    private final Receiver alternativeReceiver;
    private boolean diverted;

    public Valve(net.sf.saxon.om.NamespaceUri testNamespace, Receiver primary, Receiver secondary) {
        super(primary);
        this.testNamespace = testNamespace;
        this.alternativeReceiver = secondary;
    }

    public boolean wasDiverted() {
        return diverted;
    }
}
