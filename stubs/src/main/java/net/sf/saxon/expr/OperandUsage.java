// Stand-in for the engine's classification of how an expression uses an operand.
package net.sf.saxon.expr;

public enum OperandUsage {
    ABSORPTION, INSPECTION, TRANSMISSION, NAVIGATION
}
