// Stand-in for the engine's context mapping iterator.
package net.sf.saxon.expr;

public class ContextMappingIterator {
}
