// Stand-in for the engine's standard URI resolver.
package net.sf.saxon.lib;

public class StandardURIResolver {
}
