// Stand-in for the engine's no elements space stripping rule.
package net.sf.saxon.om;

public class NoElementsSpaceStrippingRule {
}
