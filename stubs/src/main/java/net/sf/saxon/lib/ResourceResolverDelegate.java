// Stand-in for the engine's resource resolver delegate.
package net.sf.saxon.lib;

public class ResourceResolverDelegate {
}
