// Stand-in for the engine's node list iterator.
package net.sf.saxon.tree.iter;

public class NodeListIterator {
}
