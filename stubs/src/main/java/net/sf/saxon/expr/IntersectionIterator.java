// Stand-in for the engine's intersection iterator.
package net.sf.saxon.expr;

public class IntersectionIterator {
}
