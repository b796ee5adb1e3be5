// Stand-in for the engine's atomic sequence converter.
package net.sf.saxon.expr;

public class AtomicSequenceConverter {
}
