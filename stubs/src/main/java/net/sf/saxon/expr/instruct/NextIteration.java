// Stand-in for the engine's next iteration.
package net.sf.saxon.expr.instruct;

public class NextIteration extends Instruction {}
