// Stand-in for the engine's parent node constructor.
package net.sf.saxon.expr.instruct;

public abstract class ParentNodeConstructor extends Instruction {}
