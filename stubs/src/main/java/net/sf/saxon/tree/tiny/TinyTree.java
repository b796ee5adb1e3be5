// Stand-in for the engine's tiny tree.
package net.sf.saxon.tree.tiny;

public class TinyTree {
}
