// Stand-in for the engine's rule deciding which whitespace text nodes are stripped.
package net.sf.saxon.om;

/**
 * Both methods throw here unless overridden; Saxon declares them abstract.
 */
public interface SpaceStrippingRule {
    default net.sf.saxon.event.ProxyReceiver makeStripper(net.sf.saxon.event.Receiver next) {
        throw new UnsupportedOperationException("SpaceStrippingRule.makeStripper");
    }


    default void export(net.sf.saxon.trace.ExpressionPresenter presenter) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("SpaceStrippingRule.export");
    }
}
