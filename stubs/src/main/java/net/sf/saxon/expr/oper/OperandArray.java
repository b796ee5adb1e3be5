// Stand-in for the engine's operand array.
package net.sf.saxon.expr.oper;

public class OperandArray {
}
