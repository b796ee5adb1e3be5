// Stand-in for the engine's axis expression.
package net.sf.saxon.expr;

public class AxisExpression {
}
