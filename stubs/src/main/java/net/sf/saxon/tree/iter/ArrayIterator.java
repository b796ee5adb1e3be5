// Stand-in for the engine's array iterator.
package net.sf.saxon.tree.iter;

public class ArrayIterator {
}
