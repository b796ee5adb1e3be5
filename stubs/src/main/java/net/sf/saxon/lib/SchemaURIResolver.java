// Stand-in for the engine's schema URI resolver.
package net.sf.saxon.lib;

public interface SchemaURIResolver {
}
