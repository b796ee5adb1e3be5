// Stand-in for the engine's namespace resolver.
package net.sf.saxon.om;

public interface NamespaceResolver {
}
