// Stand-in for the engine's function sequence coercer.
package net.sf.saxon.functions.hof;

public class FunctionSequenceCoercer {
}
