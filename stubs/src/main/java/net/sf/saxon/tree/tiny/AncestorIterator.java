// Stand-in for the engine's ancestor iterator.
package net.sf.saxon.tree.tiny;

public class AncestorIterator {
}
