// Stand-in for the engine's custom set.
package net.sf.saxon.expr.sort;

public class CustomSet<T> {
}
