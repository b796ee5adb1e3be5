// Stand-in for the engine's key under which atomic values match (equals/hashCode).
package net.sf.saxon.expr.sort;

public interface AtomicMatchKey {
}
