// Stand-in for the engine's break instr.
package net.sf.saxon.expr.instruct;

public class BreakInstr {
}
