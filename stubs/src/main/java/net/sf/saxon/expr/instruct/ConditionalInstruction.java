// Stand-in for the engine's conditional instruction.
package net.sf.saxon.expr.instruct;

public interface ConditionalInstruction {
}
