// Stand-in for the engine's trace expression.
package net.sf.saxon.expr.instruct;

public class TraceExpression extends Instruction {}
