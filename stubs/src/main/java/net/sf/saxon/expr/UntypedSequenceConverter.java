// Stand-in for the engine's untyped sequence converter.
package net.sf.saxon.expr;

public class UntypedSequenceConverter {
}
