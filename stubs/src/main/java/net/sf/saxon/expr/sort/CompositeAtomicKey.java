// Stand-in for the engine's composite atomic key.
package net.sf.saxon.expr.sort;

public class CompositeAtomicKey {
}
