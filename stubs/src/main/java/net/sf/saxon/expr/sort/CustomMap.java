// Stand-in for the engine's custom map.
package net.sf.saxon.expr.sort;

public class CustomMap<T, U> {
}
