// Stand-in for the engine's use attribute set.
package net.sf.saxon.expr.instruct;

public class UseAttributeSet extends Instruction {}
