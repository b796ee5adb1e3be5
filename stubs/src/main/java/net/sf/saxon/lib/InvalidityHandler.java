// Stand-in for the engine's invalidity handler.
package net.sf.saxon.lib;

public interface InvalidityHandler {
}
