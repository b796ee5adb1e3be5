// Stand-in for the engine's indexed stack.
package net.sf.saxon.tree.util;

public class IndexedStack<T> {
}
