// Stand-in for the engine's tree-size statistics used to size new trees.
package net.sf.saxon.tree.tiny;

public class Statistics {
}
