// Stand-in for the engine's simple node constructor.
package net.sf.saxon.expr.instruct;

public abstract class SimpleNodeConstructor extends Instruction {}
