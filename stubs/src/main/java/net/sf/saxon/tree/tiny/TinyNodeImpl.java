// Stand-in for the engine's tiny node impl.
package net.sf.saxon.tree.tiny;

public class TinyNodeImpl {
}
