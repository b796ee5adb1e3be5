// Stand-in for the engine's number instruction.
package net.sf.saxon.expr.instruct;

public class NumberInstruction {
}
