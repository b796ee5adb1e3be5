// Stand-in for the engine's namespace node.
package net.sf.saxon.tree;

public class NamespaceNode {
}
