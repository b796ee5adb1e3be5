// Stand-in for the engine's manual iterator.
package net.sf.saxon.tree.iter;

public class ManualIterator {
}
