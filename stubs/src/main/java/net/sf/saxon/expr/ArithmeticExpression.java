// Stand-in for the engine's arithmetic expression.
package net.sf.saxon.expr;

public class ArithmeticExpression {
}
