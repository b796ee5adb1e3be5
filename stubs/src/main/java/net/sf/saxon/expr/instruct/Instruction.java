// Stand-in for the engine's instruction.
package net.sf.saxon.expr.instruct;

public class Instruction {
}
