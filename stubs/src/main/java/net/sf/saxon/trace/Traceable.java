// Stand-in for the engine's traceable.
package net.sf.saxon.trace;

public interface Traceable {
}
