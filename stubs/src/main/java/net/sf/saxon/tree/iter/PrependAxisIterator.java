// Stand-in for the engine's prepend axis iterator.
package net.sf.saxon.tree.iter;

public class PrependAxisIterator {
}
