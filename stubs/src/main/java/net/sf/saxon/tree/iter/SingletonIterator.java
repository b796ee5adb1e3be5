// Stand-in for the engine's singleton iterator.
package net.sf.saxon.tree.iter;

public class SingletonIterator {
}
