// Stand-in for the engine's difference iterator.
package net.sf.saxon.expr;

public class DifferenceIterator {
}
