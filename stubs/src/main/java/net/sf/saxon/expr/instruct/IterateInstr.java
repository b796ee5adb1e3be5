// Stand-in for the engine's iterate instr.
package net.sf.saxon.expr.instruct;

public class IterateInstr {
}
