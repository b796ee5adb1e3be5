// Stand-in for the engine's filter iterator.
package net.sf.saxon.expr;

public class FilterIterator {
}
