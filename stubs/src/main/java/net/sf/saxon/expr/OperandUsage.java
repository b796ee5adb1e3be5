// Stand-in for the engine's operand usage.
package net.sf.saxon.expr;

public class OperandUsage {
}
