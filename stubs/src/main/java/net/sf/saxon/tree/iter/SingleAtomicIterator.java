// Stand-in for the engine's single atomic iterator.
package net.sf.saxon.tree.iter;

public class SingleAtomicIterator {
}
