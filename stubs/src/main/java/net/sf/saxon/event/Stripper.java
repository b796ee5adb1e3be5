// Stand-in for the engine's stripper.
package net.sf.saxon.event;

/**
 * Stores the rule only; Saxon's version strips whitespace text.
 */
public class Stripper extends ProxyReceiver {

    private final net.sf.saxon.om.SpaceStrippingRule rule;

    public Stripper(net.sf.saxon.om.SpaceStrippingRule rule, Receiver next) {
        super(next);
        this.rule = rule;
    }

    public net.sf.saxon.om.SpaceStrippingRule getSpaceStrippingRule() {
        return rule;
    }
}
