// Stand-in for the engine's concatenating iterable.
package net.sf.saxon.tree.jiter;

public class ConcatenatingIterable<T> {
}
