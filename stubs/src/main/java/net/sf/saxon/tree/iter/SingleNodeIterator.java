// Stand-in for the engine's single node iterator.
package net.sf.saxon.tree.iter;

public class SingleNodeIterator {
}
