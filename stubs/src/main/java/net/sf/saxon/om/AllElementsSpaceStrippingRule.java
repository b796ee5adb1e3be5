// Stand-in for the engine's all elements space stripping rule.
package net.sf.saxon.om;

public class AllElementsSpaceStrippingRule implements SpaceStrippingRule {

    private static final AllElementsSpaceStrippingRule THE_INSTANCE = new AllElementsSpaceStrippingRule();

    public static AllElementsSpaceStrippingRule getInstance() {
        return THE_INSTANCE;
    }
}
