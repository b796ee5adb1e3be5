// Stand-in for the engine's mono iterator.
package net.sf.saxon.tree.jiter;

public class MonoIterator<T> {
}
