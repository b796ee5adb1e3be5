// Stand-in for the engine's operand role.
package net.sf.saxon.expr;

public class OperandRole {
}
