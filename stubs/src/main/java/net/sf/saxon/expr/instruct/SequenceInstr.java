// Stand-in for the engine's sequence instr.
package net.sf.saxon.expr.instruct;

public class SequenceInstr {
}
