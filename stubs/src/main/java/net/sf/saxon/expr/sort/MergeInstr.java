// Stand-in for the engine's merge instr.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.instruct.Instruction;

public class MergeInstr extends Instruction {}
