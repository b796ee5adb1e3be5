// Stand-in for the engine's unprefixed element matching policy.
package net.sf.saxon.s9api;

public class UnprefixedElementMatchingPolicy {
}
