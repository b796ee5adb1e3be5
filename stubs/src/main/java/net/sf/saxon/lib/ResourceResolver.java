// Stand-in for the engine's resolver of resource requests.
package net.sf.saxon.lib;

public interface ResourceResolver {
}
