// Stand-in for the engine's merge instr.
package net.sf.saxon.expr.sort;

public class MergeInstr {
}
