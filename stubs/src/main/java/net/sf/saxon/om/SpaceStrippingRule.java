// Stand-in for the engine's rule deciding which whitespace text nodes are stripped.
package net.sf.saxon.om;

public interface SpaceStrippingRule {
}
