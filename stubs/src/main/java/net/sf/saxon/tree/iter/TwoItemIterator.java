// Stand-in for the engine's two item iterator.
package net.sf.saxon.tree.iter;

public class TwoItemIterator {
}
