// Stand-in for the engine's atomic iterator.
package net.sf.saxon.tree.iter;

public class AtomicIterator {
}
