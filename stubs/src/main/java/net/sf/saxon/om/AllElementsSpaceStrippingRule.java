// Stand-in for the engine's all elements space stripping rule.
package net.sf.saxon.om;

public class AllElementsSpaceStrippingRule {
}
