// Stand-in for the engine's virtual node.
package net.sf.saxon.tree.wrapper;

public interface VirtualNode {
}
