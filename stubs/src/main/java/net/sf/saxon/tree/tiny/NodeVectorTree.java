// Stand-in for the engine's node vector tree.
package net.sf.saxon.tree.tiny;

public class NodeVectorTree {
}
