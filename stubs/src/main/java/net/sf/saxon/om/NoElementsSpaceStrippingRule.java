// Stand-in for the engine's no elements space stripping rule.
package net.sf.saxon.om;

public class NoElementsSpaceStrippingRule implements SpaceStrippingRule {

    private static final NoElementsSpaceStrippingRule THE_INSTANCE = new NoElementsSpaceStrippingRule();

    public static NoElementsSpaceStrippingRule getInstance() {
        return THE_INSTANCE;
    }
}
