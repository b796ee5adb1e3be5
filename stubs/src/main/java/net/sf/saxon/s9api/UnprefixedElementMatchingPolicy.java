// Stand-in for the engine's policy for matching unprefixed element names.
package net.sf.saxon.s9api;

public enum UnprefixedElementMatchingPolicy {
    DEFAULT_NAMESPACE, ANY_NAMESPACE
}
