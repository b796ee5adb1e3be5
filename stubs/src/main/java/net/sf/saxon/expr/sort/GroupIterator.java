// Stand-in for the engine's group iterator.
package net.sf.saxon.expr.sort;

public class GroupIterator {
}
