// Stand-in for the engine's mapping iterator.
package net.sf.saxon.expr;

public class MappingIterator {
}
