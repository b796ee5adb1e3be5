// Stand-in for the engine's component tracer.
package net.sf.saxon.expr.instruct;

public class ComponentTracer extends Instruction {}
