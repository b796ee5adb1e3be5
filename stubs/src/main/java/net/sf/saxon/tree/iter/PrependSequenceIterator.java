// Stand-in for the engine's prepend sequence iterator.
package net.sf.saxon.tree.iter;

public class PrependSequenceIterator {
}
