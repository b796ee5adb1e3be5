// Stand-in for the engine's document instr.
package net.sf.saxon.expr.instruct;

public class DocumentInstr extends ParentNodeConstructor {}
